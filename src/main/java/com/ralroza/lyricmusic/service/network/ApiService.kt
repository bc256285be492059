/*
 * Declares a Retrofit multipart POST that sends a log file part with a mac form field and returns
 * the raw Response wrapping a RequestResult.
 */
package com.ralroza.lyricmusic.service.network

import com.ralroza.lyricmusic.data.model.bean.RequestResult
import okhttp3.MultipartBody
import retrofit2.Response
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

interface ApiService {
    @Multipart
    @POST("smart_amusement/file/uploadLyricMusicLog")
    suspend fun uploadLogFile(@Part("mac") mac: String, @Part filePart: MultipartBody.Part): Response<RequestResult<String>>
}
