/*
 * Holds the fields read from an XAPK manifest JSON object, keyed by the snake_case names in the
 * SerializedName annotations. Version and SDK values stay strings, and numericVersionCode turns
 * the version code into a number on demand.
 */
package com.tordaro.installer.model

import com.google.gson.annotations.SerializedName

/**
 * Every field has a default, so a no-argument instance describes an empty manifest; the
 * deserializer returns one when the JSON root is not an object.
 */
data class XapkManifest(
    @SerializedName("xapk_version")
    val xapkVersion: Int = 1,

    @SerializedName("package_name")
    val packageName: String = "",

    @SerializedName("name")
    val name: String = "",

    @SerializedName("version_code")
    val versionCode: String = "",

    @SerializedName("version_name")
    val versionName: String = "",

    @SerializedName("min_sdk_version")
    val minSdkVersion: String = "",

    @SerializedName("target_sdk_version")
    val targetSdkVersion: String = "",

    @SerializedName("permissions")
    val permissions: List<String> = emptyList(),

    @SerializedName("split_apks")
    val splitApks: List<SplitApkConfig> = emptyList(),

    @SerializedName("split_configs")
    val splitConfigs: List<String> = emptyList(),

    @SerializedName("expansions")
    val expansions: List<ExpansionConfig> = emptyList(),

    @SerializedName("icon")
    val icon: String? = null,

    @SerializedName("total_size")
    val totalSize: Long? = null,
) {
    /** version_code parsed as a Long, or 0 when it isn't numeric. */
    val numericVersionCode: Long
        get() = versionCode.trim().toLongOrNull() ?: 0L
}
