package com.tordaro.installer.model

import com.google.gson.annotations.SerializedName

/**
 * Split APK configuration from manifest.json.
 */
data class SplitApkConfig(
    @SerializedName("file")
    val file: String,
    
    @SerializedName("id")
    val id: String? = null
)
