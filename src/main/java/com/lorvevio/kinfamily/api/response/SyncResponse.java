/*
 * Gson model of the sync response. It adds a "result" object to the api and status fields from
 * BaseResponse. The result holds an optional error and four lists of member records, one list per
 * outcome: deleted, profile set, ok and new. All four record classes carry the same fields from
 * OKMembers, since the subclasses add nothing, so a record's category is known only from the list
 * that holds it.
 */
package com.lorvevio.kinfamily.api.response;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class SyncResponse extends BaseResponse {

    public Result getlResult() {
        return lResult;
    }

    @SerializedName("result")
    Result lResult;

    /**
     * Each list, like the error, stays null when its key is missing from the JSON, so callers must
     * check before they iterate.
     */
    public class Result
    {

        @SerializedName("error")
        ErrorResponse lError;

        @SerializedName("deleted_members")
        ArrayList<DeletedMembers> lDeletedMembers;

        @SerializedName("setprofile_members")
        ArrayList<SetProfileMembers> lSetProfileMembers;

        @SerializedName("ok_members")
        ArrayList<OKMembers> lOKMembers;

        @SerializedName("new_members")
        ArrayList<NewMembers>  lNewMembers;

        public ArrayList<DeletedMembers> getlDeletedMembers() {
            return lDeletedMembers;
        }

        public ArrayList<SetProfileMembers> getlSetProfileMembers() {
            return lSetProfileMembers;
        }

        public ArrayList<OKMembers> getlOKMembers() {
            return lOKMembers;
        }

        public ArrayList<NewMembers> getlNewMembers() {
            return lNewMembers;
        }

        public ErrorResponse getlError() {
            return lError;
        }
    }

    public class DeletedMembers extends OKMembers
    {

    }
    public class SetProfileMembers extends OKMembers
    {

    }
    public class OKMembers
    {
        long contact_id;

        String mno;
        String input_mno;

        String firstname;
        String lastname;

        long phonebookid;

        String imageurl;

        /**
         * Kept as the raw string from the server and never parsed here.
         */
        String registeredat;

        int countrycode;

        String country;


        boolean ismember;

        public String getRegisteredat() {
            return registeredat;
        }

        /**
         * Joins whichever name parts are present. For example, firstname "a" with lastname "b"
         * gives "a b", firstname "a" with no lastname gives "a", and neither part gives "Unknown".
         * An empty but non-null part still counts as present.
         */
        public String getName() {

            if ( firstname != null && lastname != null)
                return firstname +" "+ lastname;

            else if ( firstname != null && lastname == null)
                return firstname;

            else if ( firstname == null && lastname != null)
                return lastname;
            else
            {
                return "Unknown";
            }
        }

        public String getFirstname() {
            return firstname;
        }

        public int getCountrycode() {
            return countrycode;
        }

        public long getPhonebookid() {
            return phonebookid;
        }

        public String getLastname() {
            return lastname;
        }

        public String getImageurl() {
            return imageurl;
        }

        public long getContact_id() {
            return contact_id;
        }

        /**
         * The JSON key "ismember" fills this field, and Gson leaves it false when the key is
         * absent.
         */
        public boolean ismember() {
            return ismember;
        }

        public String getMno() {
            return mno;
        }

        public String getInput_mno() {
            return input_mno;
        }

        public String getCountry() {
            return country;
        }


    }
    public class NewMembers extends OKMembers
    {

    }
}
