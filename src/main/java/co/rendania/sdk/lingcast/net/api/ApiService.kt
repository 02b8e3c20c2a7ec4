/*
 * Retrofit interface of the room backend (dialogs, rooms, locale catalogs); every call is reached
 * through app.net.RoomApiClient.getApiService().
 */
package co.rendania.sdk.lingcast.net.api

import co.rendania.sdk.lingcast.net.model.BaseResponse
import co.rendania.sdk.lingcast.net.model.CreateDialogOneChannelReq
import co.rendania.sdk.lingcast.net.model.CreateDialogReq
import co.rendania.sdk.lingcast.net.model.CreateDialogRes
import co.rendania.sdk.lingcast.net.model.Empty
import co.rendania.sdk.lingcast.net.model.LocaleListRes
import co.rendania.sdk.lingcast.net.model.RecognizeEngineReq
import co.rendania.sdk.lingcast.net.model.RoomLocaleReq
import co.rendania.sdk.lingcast.net.model.RoomScenarioReq
import co.rendania.sdk.lingcast.net.model.RoomTtsPatchReq
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Each call is a suspend function whose reply comes wrapped in BaseResponse, and Retrofit fills
 * every {room_no} segment from the roomId argument.
 */
interface ApiService {
    /**
     * Creates a multi-channel dialog and returns the same CreateDialogRes reply type that the
     * one-channel call below returns.
     */
    @POST("v1/dialogs")
    suspend fun createDialog(@Body req: CreateDialogReq): BaseResponse<CreateDialogRes>

    /**
     * This one-channel form takes its own request body, but its reply is read the same way as
     * createDialog's.
     */
    @POST("v1/dialogs/one-channel")
    suspend fun createDialogOneChannel(@Body req: CreateDialogOneChannelReq): BaseResponse<CreateDialogRes>

    /**
     * This is the only call with an explicit Authorization header, and Retrofit leaves the header
     * out when the value is null.
     */
    @POST("v1/rooms/{room_no}/close")
    suspend fun closeRoom(
        @Path("room_no") roomId: String,
        @Header("Authorization") authorization: String?,
    ): BaseResponse<Empty?>

    /**
     * Retrofit leaves a null version out of the query string, so the request is then sent without
     * one.
     */
    @GET("v1/locales/online")
    suspend fun getOnlineLocales(@Query("version") version: String?): BaseResponse<LocaleListRes>

    @GET("v1/locales/offline")
    suspend fun getOfflineLocales(@Query("version") version: String?): BaseResponse<LocaleListRes>

    /**
     * Each of the four PATCH calls changes one setting of the room named in the path, and their
     * replies carry no payload (Empty?).
     */
    @PATCH("v1/rooms/{room_no}/locale")
    suspend fun updateRoomLocale(@Path("room_no") roomId: String, @Body req: RoomLocaleReq): BaseResponse<Empty?>

    @PATCH("v1/rooms/{room_no}/engine")
    suspend fun updateRoomEngine(@Path("room_no") roomId: String, @Body req: RecognizeEngineReq): BaseResponse<Empty?>

    @PATCH("v1/rooms/{room_no}/scenario")
    suspend fun updateRoomScenario(@Path("room_no") roomId: String, @Body req: RoomScenarioReq): BaseResponse<Empty?>

    @PATCH("v1/rooms/{room_no}/tts")
    suspend fun updateRoomTts(@Path("room_no") roomId: String, @Body req: RoomTtsPatchReq): BaseResponse<Empty?>
}
