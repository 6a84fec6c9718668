/*
 * Declares the form-encoded POST that sends a card holder's Thai and English names, address,
 * dates, three reference values and a base64 picture to the server. Two overloads carry the same
 * fields. One posts to the root of the configured base URL; the other posts to a URL the caller
 * passes in. Both return the reply parsed as ApiResponse.
 */
package th.co.torvenor.thaiid.Manager.http;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Url;

import th.co.torvenor.thaiid.response.ApiResponse;

public interface ApiService {
    /**
     * Field names are what the server receives, e.g. thai_id goes out as thaiID and pin1 as ref1.
     * The leading slash in the path resolves against the host root.
     */
    @FormUrlEncoded
    @POST("/")
    Call<ApiResponse> sendURLForward(
            @Field("thaiID") String thai_id,
            @Field("thName") String thName,
            @Field("thSurname") String thSurname,
            @Field("enName") String enName,
            @Field("enSurname") String enSurname,
            @Field("address") String address,
            @Field("birthdate") String birthdate,
            @Field("date_expire") String date_exp,
            @Field("date_issue") String date_iss,
            @Field("ref1") String pin1,
            @Field("ref2") String pin2,
            @Field("ref3") String pin3,
            @Field("picture") String base64Pic
    );

    /**
     * A full URL passed here overrides the configured base URL; a relative one is resolved against
     * it.
     */
    @FormUrlEncoded
    @POST
    Call<ApiResponse> sendURLForward(
            @Url String url,
            @Field("thaiID") String thai_id,
            @Field("thName") String thName,
            @Field("thSurname") String thSurname,
            @Field("enName") String enName,
            @Field("enSurname") String enSurname,
            @Field("address") String address,
            @Field("birthdate") String birthdate,
            @Field("date_expire") String date_exp,
            @Field("date_issue") String date_iss,
            @Field("ref1") String pin1,
            @Field("ref2") String pin2,
            @Field("ref3") String pin3,
            @Field("picture") String base64Pic
    );
}
