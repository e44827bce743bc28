package com.synotra.synotra.objects;

/**
 * The logout reply: the last message token and the server's time, as after login.
 */
public class LogoutDecryped extends LoginDecrypted {
}
