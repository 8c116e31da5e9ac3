/*
 * Converts KusChatSetting objects to and from JSON objects through Moshi, mapping each of 24 JSON
 * keys to a constructor parameter. fromJson walks the object once. It dispatches on the key's
 * index in a fixed options table to one of the delegate adapters built in the constructor and
 * gathers the values in locals. It then builds the object through Kotlin's synthetic defaults
 * constructor, which it finds by reflection and caches. A bit mask tells that constructor whether
 * to keep the parsed availability or apply its default. toJson writes the same keys back in a
 * fixed order, using the JSON key names that fromJson expects.
 */
package com.dranebex.core.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * Resolves one delegate adapter for each distinct value type from the given Moshi, once, at
 * construction. Apart from the cached constructor it keeps no per-call state, so one instance can
 * serve repeated fromJson and toJson calls.
 */
internal class KusChatSettingJsonAdapter(
    moshi: Moshi
) : JsonAdapter<KusChatSetting>() {
    @Volatile
    private var constructorRef: Constructor<KusChatSetting>? = null

    /**
     * The position of each name here is the index that selectName returns and that fromJson's when
     * branches rely on, so inserting or reordering names means renumbering those branches. Several
     * names differ from the property they feed: activeForm fills activeFormId, offhoursDisplay
     * fills availability, waitMessage fills defaultWaitMessage.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "widgetType",
            "teamName", "teamIconUrl", "greeting", "activeForm", "activeAssistant", "enabled",
            "kbId", "brandId", "offhoursDisplay", "offhoursImageUrl", "offhoursMessage",
            "volumeControl", "waitMessage", "closableChat", "singleSessionChat", "noHistory",
            "showBrandingIdentifier", "showTypingIndicatorCustomerWeb", "showTypingIndicatorWeb",
            "sharedPubNubKeySet", "orgPubNubKeysets", "rawJson")

    /**
     * Shared by every optional string key; a JSON null read through it leaves the property null.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            emptySet(), "id")

    private val kusWidgetTypeAdapter: JsonAdapter<KusWidgetType> =
            moshi.adapter(KusWidgetType::class.java, emptySet(), "widgetType")

    /**
     * Used only for teamName; fromJson still checks its result, so a JSON null for teamName ends
     * in an unexpectedNull error.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "teamName")

    /**
     * Shared by all seven boolean keys; each read is followed by a null check because every
     * matching constructor parameter is a primitive boolean.
     */
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java,
            emptySet(), "enabled")

    /**
     * Reads and writes the value stored under the JSON key offhoursDisplay, while the label given
     * here is the property name availability.
     */
    private val kusChatAvailabilityAdapter: JsonAdapter<KusChatAvailability> =
            moshi.adapter(KusChatAvailability::class.java, emptySet(), "availability")

    private val nullableKusVolumeControlSettingAdapter: JsonAdapter<KusVolumeControlSetting?> =
            moshi.adapter(KusVolumeControlSetting::class.java, emptySet(), "volumeControl")

    /**
     * Used for the required single key set; the list adapter below reads orgPubNubKeysets as a
     * JSON array of the same element type and allows null.
     */
    private val pubNubKeySetAdapter: JsonAdapter<KusChatSetting.PubNubKeySet> =
            moshi.adapter(KusChatSetting.PubNubKeySet::class.java, emptySet(), "sharedPubNubKeySet")

    private val nullableListOfPubNubKeySetAdapter:
            JsonAdapter<List<KusChatSetting.PubNubKeySet>?> =
            moshi.adapter(Types.newParameterizedType(List::class.java,
            KusChatSetting.PubNubKeySet::class.java),
            emptySet(), "orgPubNubKeysets")

    /**
     * Reads rawJson as whatever JSON value is present, in Moshi's untyped form: maps, lists,
     * strings, doubles, booleans or null.
     */
    private val nullableAnyAdapter: JsonAdapter<Any?> = moshi.adapter(Any::class.java, emptySet(),
            "rawJson")

    /**
     * Capacity 36 is exactly the result's length, GeneratedJsonAdapter(KusChatSetting): 21
     * characters before the class name, 14 in it and 1 after it.
     */
    override fun toString(): String = buildString(36) {
        append("GeneratedJsonAdapter(").append("KusChatSetting").append(')')
    }

    /**
     * Throws for a required field that is either JSON null or missing, while absent optional
     * fields stay null. If a key repeats, the later value wins, since each branch simply reassigns
     * its local.
     */
    override fun fromJson(reader: JsonReader): KusChatSetting {
        // Every local starts null, so after the loop a null required value means its key never
        // appeared; an explicit JSON null for a required field never gets that far because its
        // branch throws first.
        var id: String? = null
        var widgetType: KusWidgetType? = null
        var teamName: String? = null
        var teamIconUrl: String? = null
        var greeting: String? = null
        var kbId: String? = null
        var activeAssistant: String? = null
        var enabled: Boolean? = null
        var brandId: String? = null
        var availability: KusChatAvailability? = null
        var offHoursImageUrl: String? = null
        var offHoursMessage: String? = null
        var volumeControl: KusVolumeControlSetting? = null
        var defaultWaitMessage: String? = null
        var closableChat: Boolean? = null
        var singleSessionChat: Boolean? = null
        var noHistory: Boolean? = null
        var showBrandingIdentifier: Boolean? = null
        var showTypingIndicatorCustomerWeb: Boolean? = null
        var showTypingIndicatorWeb: Boolean? = null
        var activeFormId: String? = null
        var sharedPubNubKeySet: KusChatSetting.PubNubKeySet? = null
        var orgPubNubKeysets: List<KusChatSetting.PubNubKeySet>? = null
        var rawJson: Any? = null
        // All 32 bits start set, meaning use the default. Worked example: -1 is 0xFFFFFFFF, and
        // ANDing it with 0xFFFFFBFF gives 0xFFFFFBFF, which has bit 10 (0x400) at zero, matching
        // availability's position 10 in the constructor.
        var mask0 = -1

        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns the key's index in options, or -1 for a name not in it.
            when (reader.selectName(options)) {
                0 -> id = nullableStringAdapter.fromJson(reader)
                1 -> {
                    widgetType = kusWidgetTypeAdapter.fromJson(reader)
                    if (widgetType == null) {
                        // Thrown for an explicit JSON null; a missing key is reported later by
                        // missingProperty instead.
                        throw Util.unexpectedNull("widgetType", "widgetType", reader)
                    }
                }
                2 -> {
                    teamName = stringAdapter.fromJson(reader)
                    if (teamName == null) {
                        throw Util.unexpectedNull("teamName", "teamName", reader)
                    }
                }
                3 -> teamIconUrl = nullableStringAdapter.fromJson(reader)
                4 -> greeting = nullableStringAdapter.fromJson(reader)
                5 -> activeFormId = nullableStringAdapter.fromJson(reader)
                6 -> activeAssistant = nullableStringAdapter.fromJson(reader)
                7 -> {
                    enabled = booleanAdapter.fromJson(reader)
                    if (enabled == null) {
                        throw Util.unexpectedNull("enabled", "enabled", reader)
                    }
                }
                8 -> kbId = nullableStringAdapter.fromJson(reader)
                9 -> brandId = nullableStringAdapter.fromJson(reader)
                10 -> {
                    availability = kusChatAvailabilityAdapter.fromJson(reader)
                    if (availability == null) {
                        // The error names both the property, availability, and the JSON key,
                        // offhoursDisplay, because the two differ.
                        throw Util.unexpectedNull("availability", "offhoursDisplay", reader)
                    }
                    // Clear bit 10 so the constructor keeps the parsed availability instead of its default
                    mask0 = mask0 and 0xfffffbff.toInt()
                }
                11 -> offHoursImageUrl = nullableStringAdapter.fromJson(reader)
                12 -> offHoursMessage = nullableStringAdapter.fromJson(reader)
                13 -> {
                    volumeControl = nullableKusVolumeControlSettingAdapter.fromJson(reader)
                }
                14 -> defaultWaitMessage = nullableStringAdapter.fromJson(reader)
                15 -> {
                    closableChat = booleanAdapter.fromJson(reader)
                    if (closableChat == null) {
                        throw Util.unexpectedNull("closableChat", "closableChat", reader)
                    }
                }
                16 -> {
                    singleSessionChat = booleanAdapter.fromJson(reader)
                    if (singleSessionChat == null) {
                        throw Util.unexpectedNull("singleSessionChat", "singleSessionChat", reader)
                    }
                }
                17 -> {
                    noHistory = booleanAdapter.fromJson(reader)
                    if (noHistory == null) {
                        throw Util.unexpectedNull("noHistory", "noHistory", reader)
                    }
                }
                18 -> {
                    showBrandingIdentifier = booleanAdapter.fromJson(reader)
                    if (showBrandingIdentifier == null) {
                        throw Util.unexpectedNull("showBrandingIdentifier",
                                "showBrandingIdentifier", reader)
                    }
                }
                19 -> {
                    showTypingIndicatorCustomerWeb = booleanAdapter.fromJson(reader)
                    if (showTypingIndicatorCustomerWeb == null) {
                        throw Util.unexpectedNull("showTypingIndicatorCustomerWeb",
                                "showTypingIndicatorCustomerWeb", reader)
                    }
                }
                20 -> {
                    showTypingIndicatorWeb = booleanAdapter.fromJson(reader)
                    if (showTypingIndicatorWeb == null) {
                        throw Util.unexpectedNull("showTypingIndicatorWeb",
                                "showTypingIndicatorWeb", reader)
                    }
                }
                21 -> {
                    sharedPubNubKeySet = pubNubKeySetAdapter.fromJson(reader)
                    if (sharedPubNubKeySet == null) {
                        throw Util.unexpectedNull("sharedPubNubKeySet", "sharedPubNubKeySet", reader)
                    }
                }
                22 -> {
                    orgPubNubKeysets = nullableListOfPubNubKeySetAdapter.fromJson(reader)
                }
                23 -> {
                    rawJson = nullableAnyAdapter.fromJson(reader)
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        // Consumes the closing brace; the reader must be positioned at the start of an object, or
        // beginObject above throws.
        reader.endObject()

        // The parameter types must list the constructor's parameters in order, followed by the Int
        // mask and the marker type that select Kotlin's synthetic defaults constructor. A mismatch
        // makes getDeclaredConstructor throw NoSuchMethodException.
        val localConstructor: Constructor<KusChatSetting> = this.constructorRef ?:
                KusChatSetting::class.java.getDeclaredConstructor(String::class.java,
                KusWidgetType::class.java, String::class.java, String::class.java,
                String::class.java, String::class.java, String::class.java,
                Boolean::class.javaPrimitiveType, String::class.java, String::class.java,
                KusChatAvailability::class.java, String::class.java, String::class.java,
                KusVolumeControlSetting::class.java, String::class.java,
                Boolean::class.javaPrimitiveType, Boolean::class.javaPrimitiveType,
                Boolean::class.javaPrimitiveType, Boolean::class.javaPrimitiveType,
                Boolean::class.javaPrimitiveType, Boolean::class.javaPrimitiveType,
                KusChatSetting.PubNubKeySet::class.java, List::class.java, Any::class.java,
                Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                this.constructorRef = it }

        // Arguments follow the same order as the types above, which here match the options order
        // index for index. availability is passed even when null, because with its mask bit still
        // set the constructor substitutes its default. Required values still null were never seen,
        // so missingProperty is thrown. The final null fills the marker slot, and any exception
        // from the constructor body arrives wrapped in InvocationTargetException.
        return localConstructor.newInstance(
                id,
                widgetType ?: throw Util.missingProperty("widgetType", "widgetType", reader),
                teamName ?: throw Util.missingProperty("teamName", "teamName", reader),
                teamIconUrl,
                greeting,
                activeFormId,
                activeAssistant,
                enabled ?: throw Util.missingProperty("enabled", "enabled", reader),
                kbId,
                brandId,
                availability,
                offHoursImageUrl,
                offHoursMessage,
                volumeControl,
                defaultWaitMessage,
                closableChat ?: throw Util.missingProperty("closableChat", "closableChat", reader),
                singleSessionChat ?: throw Util.missingProperty("singleSessionChat",
                        "singleSessionChat", reader),
                noHistory ?: throw Util.missingProperty("noHistory", "noHistory", reader),
                showBrandingIdentifier ?: throw Util.missingProperty("showBrandingIdentifier",
                        "showBrandingIdentifier", reader),
                showTypingIndicatorCustomerWeb ?: throw Util.missingProperty(
                        "showTypingIndicatorCustomerWeb", "showTypingIndicatorCustomerWeb", reader),
                showTypingIndicatorWeb ?: throw Util.missingProperty("showTypingIndicatorWeb",
                        "showTypingIndicatorWeb", reader),
                sharedPubNubKeySet ?: throw Util.missingProperty("sharedPubNubKeySet",
                        "sharedPubNubKeySet", reader),
                orgPubNubKeysets,
                rawJson,
                mask0,
                null
        )
    }

    /**
     * Writes every property under the key fromJson reads, so the output parses back through this
     * adapter. Whether a null optional value still produces its key depends on the writer's
     * serializeNulls setting.
     */
    override fun toJson(writer: JsonWriter, value: KusChatSetting?) {
        // Only a non-null KusChatSetting can be written; wrapping this adapter with nullSafe turns
        // a null value into JSON null instead.
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("id")
        nullableStringAdapter.toJson(writer, value.id)
        writer.name("widgetType")
        kusWidgetTypeAdapter.toJson(writer, value.widgetType)
        writer.name("teamName")
        stringAdapter.toJson(writer, value.teamName)
        writer.name("teamIconUrl")
        nullableStringAdapter.toJson(writer, value.teamIconUrl)
        writer.name("greeting")
        nullableStringAdapter.toJson(writer, value.greeting)
        // activeFormId goes out under activeForm, the key that option 5 reads back into it.
        writer.name("activeForm")
        nullableStringAdapter.toJson(writer, value.activeFormId)
        writer.name("activeAssistant")
        nullableStringAdapter.toJson(writer, value.activeAssistant)
        writer.name("enabled")
        booleanAdapter.toJson(writer, value.enabled)
        writer.name("kbId")
        nullableStringAdapter.toJson(writer, value.kbId)
        writer.name("brandId")
        nullableStringAdapter.toJson(writer, value.brandId)
        // availability is written under offhoursDisplay, the key fromJson maps back to it.
        writer.name("offhoursDisplay")
        kusChatAvailabilityAdapter.toJson(writer, value.availability)
        writer.name("offhoursImageUrl")
        nullableStringAdapter.toJson(writer, value.offHoursImageUrl)
        writer.name("offhoursMessage")
        nullableStringAdapter.toJson(writer, value.offHoursMessage)
        writer.name("volumeControl")
        nullableKusVolumeControlSettingAdapter.toJson(writer, value.volumeControl)
        // defaultWaitMessage is written under waitMessage, matching option 14.
        writer.name("waitMessage")
        nullableStringAdapter.toJson(writer, value.defaultWaitMessage)
        writer.name("closableChat")
        booleanAdapter.toJson(writer, value.closableChat)
        writer.name("singleSessionChat")
        booleanAdapter.toJson(writer, value.singleSessionChat)
        writer.name("noHistory")
        booleanAdapter.toJson(writer, value.noHistory)
        writer.name("showBrandingIdentifier")
        booleanAdapter.toJson(writer, value.showBrandingIdentifier)
        writer.name("showTypingIndicatorCustomerWeb")
        booleanAdapter.toJson(writer, value.showTypingIndicatorCustomerWeb)
        writer.name("showTypingIndicatorWeb")
        booleanAdapter.toJson(writer, value.showTypingIndicatorWeb)
        writer.name("sharedPubNubKeySet")
        pubNubKeySetAdapter.toJson(writer, value.sharedPubNubKeySet)
        writer.name("orgPubNubKeysets")
        nullableListOfPubNubKeySetAdapter.toJson(writer, value.orgPubNubKeysets)
        writer.name("rawJson")
        // The untyped adapter picks an adapter from the value's runtime class, so rawJson is
        // written back as a plain JSON value of whatever shape it holds.
        nullableAnyAdapter.toJson(writer, value.rawJson)
        writer.endObject()
    }
}
