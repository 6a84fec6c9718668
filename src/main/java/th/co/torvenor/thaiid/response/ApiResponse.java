/*
 * Gson fills these two fields from a JSON reply's "success" and "status" keys; a missing key
 * leaves false or null.
 */
package th.co.torvenor.thaiid.response;

import com.google.gson.annotations.SerializedName;

public class ApiResponse {
    @SerializedName("success")
    private boolean success;

    @SerializedName("status")
    private String status;

    public boolean getSuccess(){
        return success;
    }

    public String getStatus(){
        return status;
    }
}
