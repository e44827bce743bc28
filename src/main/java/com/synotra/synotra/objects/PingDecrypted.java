package com.synotra.synotra.objects;

/**
 * The ping reply: the next message token and the server's time, as after login.
 */
public class PingDecrypted extends LoginDecrypted {
}
