package com.tordaro.installer.model

import com.google.gson.annotations.SerializedName

/**
 * Expansion (OBB) configuration from manifest.json.
 */
data class ExpansionConfig(
    @SerializedName("file")
    val file: String,
    
    @SerializedName("install_location")
    val installLocation: String? = null,
    
    @SerializedName("install_path")
    val installPath: String? = null
)
