/*
 * Gson fills it from the decrypted check or clear reply, matching each JSON key to the field of
 * the same name, capitals included. Every class in it is Serializable, because Java serialization
 * of the whole reply needs each nested type to be.
 */
package com.synotra.synotra.objects;

import java.io.Serializable;

/**
 * The check and clear reply: the voucher's set and state, what its check covers, its caller where
 * it has one, and the next message token.
 */
public class ClearDecrypt implements Serializable {

    private String msgtoken;
    private String msgtimestamp;
    /**
     * Null when the reply has no caller, and the scan tab then shows the plain result instead of
     * the warning.
     */
    private Caller caller;
    private Checked checked;
    /**
     * The set's name becomes a cleared code's report value.
     */
    private VoucherSet set;
    /**
     * Its Value becomes a cleared code's report price. In check-clear mode a missing state makes
     * building the report throw.
     */
    private State state;

    public String getMsgtoken() {
        return msgtoken;
    }

    public String getMsgtimestamp() {
        return msgtimestamp;
    }

    public Caller getCaller() {
        return caller;
    }

    public Checked getChecked() {
        return checked;
    }

    public VoucherSet getSet() {
        return set;
    }

    public State getState() {
        return state;
    }

    public static class Caller implements Serializable {

        private String FirstName;
        private String LastName;
        private String CountryCode;
        private String City;
        private String Email;
        private String Age;

        public String getFirstName() {
            return FirstName;
        }

        public String getLastName() {
            return LastName;
        }

        public String getCountryCode() {
            return CountryCode;
        }

        public String getCity() {
            return City;
        }

        public String getEmail() {
            return Email;
        }

        public String getAge() {
            return Age;
        }
    }

    public static class Checked implements Serializable {

        private Info info;

        public Info getInfo() {
            return info;
        }
    }

    public static class Info implements Serializable {

        private Coverage coverage;

        public Coverage getCoverage() {
            return coverage;
        }
    }

    public static class Coverage implements Serializable {

        /**
         * Boxed, so it is null rather than 0 when the reply leaves it out.
         */
        private Integer Free_Person_Count;

        public Integer getFree_Person_Count() {
            return Free_Person_Count;
        }
    }

    public static class VoucherSet implements Serializable {

        private String Voucher_Set_Name;

        public String getVoucher_Set_Name() {
            return Voucher_Set_Name;
        }
    }

    public static class State implements Serializable {

        private String VSTID;
        /**
         * These float fields read 0 when the reply leaves them out.
         */
        private float Value;
        private float Charges;
        private float VSTIDClearings;
        private String Comments;

        public String getVSTID() {
            return VSTID;
        }

        public float getValue() {
            return Value;
        }

        public float getCharges() {
            return Charges;
        }

        public float getVSTIDClearings() {
            return VSTIDClearings;
        }

        public String getComments() {
            return Comments;
        }
    }
}
