/*
 * Builds an XapkManifest by hand from a parsed Gson tree, accepting missing, null or wrongly typed
 * members instead of failing. deserialize reads each top-level member through small JsonObject
 * helpers that fall back to defaults. It builds the list fields by skipping array entries of the
 * wrong shape. Split APKs may be given as objects with file and id, or as plain path strings, and
 * both become SplitApkConfig entries.
 */
package com.tordaro.installer.parser

import com.google.gson.JsonArray
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.tordaro.installer.model.ExpansionConfig
import com.tordaro.installer.model.SplitApkConfig
import com.tordaro.installer.model.XapkManifest
import java.lang.reflect.Type

class XapkManifestDeserializer : JsonDeserializer<XapkManifest> {

    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext,
    ): XapkManifest {
        // A root that is an array, a primitive or JSON null yields the all-default manifest, whose
        // versionName is empty rather than the 1.0 used below for a missing member.
        if (!json.isJsonObject) {
            return XapkManifest()
        }

        val obj = json.asJsonObject

        return XapkManifest(
            xapkVersion = obj.getInt("xapk_version", 1),
            packageName = obj.getString("package_name"),
            name = obj.getString("name"),
            versionCode = obj.getFlexibleString("version_code"),
            versionName = obj.getFlexibleString("version_name", "1.0"),
            minSdkVersion = obj.getFlexibleString("min_sdk_version", "21"),
            targetSdkVersion = obj.getFlexibleString("target_sdk_version", "34"),
            icon = obj.getNullableString("icon"),
            totalSize = obj.getNullableLong("total_size"),
            permissions = buildList {
                (obj.get("permissions") as? JsonArray)?.forEach { el ->
                    if (el.isJsonPrimitive) add(el.asString)
                }
            },
            splitApks = buildList {
                (obj.get("split_apks") as? JsonArray)?.forEach { el ->
                    when {
                        // Object entries need a non-empty file; id stays null when it is absent or
                        // not a primitive.
                        el.isJsonObject -> {
                            val o = el.asJsonObject
                            val file = o.getString("file")
                            val id = o.getNullableString("id")
                            if (file.isNotEmpty()) {
                                add(SplitApkConfig(file = file, id = id))
                            }
                        }
                        el.isJsonPrimitive -> {
                            val file = el.asString
                            if (file.isNotEmpty()) {
                                // A bare path gets an id from its file name, e.g.
                                // splits/config.arm64_v8a.apk becomes config.arm64_v8a.
                                val id = file.removeSuffix(".apk").substringAfterLast('/')
                                add(SplitApkConfig(file = file, id = id))
                            }
                        }
                    }
                }
            },
            splitConfigs = buildList {
                (obj.get("split_configs") as? JsonArray)?.forEach { el ->
                    if (el.isJsonPrimitive) {
                        add(el.asString)
                    }
                }
            },
            expansions = buildList {
                (obj.get("expansions") as? JsonArray)?.forEach { el ->
                    if (el.isJsonObject) {
                        val o = el.asJsonObject
                        val file = o.getString("file")
                        val installLocation = o.getNullableString("install_location")
                        val installPath = o.getNullableString("install_path")
                        // Expansions without a non-empty file are dropped; location and path stay
                        // null when absent.
                        if (file.isNotEmpty()) {
                            add(
                                ExpansionConfig(
                                    file = file,
                                    installLocation = installLocation,
                                    installPath = installPath,
                                )
                            )
                        }
                    }
                }
            },
        )
    }

    /**
     * JSON null, objects and arrays fall back to the default; numbers and booleans come back as
     * their text.
     */
    private fun JsonObject.getString(memberName: String, default: String = ""): String =
        get(memberName)?.takeIf { it.isJsonPrimitive }?.asString ?: default

    private fun JsonObject.getNullableString(memberName: String): String? =
        get(memberName)?.takeIf { it.isJsonPrimitive }?.asString

    /**
     * Lets numeric and string values both work, e.g. version_code 42 and "42" both give "42",
     * while a null or non-primitive member gives the default.
     */
    private fun JsonObject.getFlexibleString(memberName: String, default: String = "0"): String {
        val element = get(memberName)
        if (element == null || element.isJsonNull) return default
        if (!element.isJsonPrimitive) return default
        return element.asString
    }

    /**
     * Any conversion failure, such as a non-numeric string, returns the default rather than
     * propagating.
     */
    private fun JsonObject.getInt(memberName: String, default: Int): Int =
        try { get(memberName)?.takeIf { !it.isJsonNull }?.asInt ?: default } catch (_: Exception) { default }

    /**
     * Works like getInt, but missing, null or unconvertible values yield null, leaving totalSize
     * unset.
     */
    private fun JsonObject.getNullableLong(memberName: String): Long? =
        try { get(memberName)?.takeIf { !it.isJsonNull }?.asLong } catch (_: Exception) { null }
}
