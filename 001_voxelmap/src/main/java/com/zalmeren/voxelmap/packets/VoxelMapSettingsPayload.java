/*
 * Carries the server's map and radar permissions as one JSON string in a custom payload and
 * applies them on the client. The codec writes and reads that string as UTF. parse checks the JSON
 * where it is called, then queues the change onto the client thread. There, flag sets each of the
 * three permissions, keeping the current value when a key is missing or its value is not a
 * boolean.
 */
package com.zalmeren.voxelmap.packets;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalmeren.voxelmap.MapSettingsManager;
import com.zalmeren.voxelmap.RadarSettingsManager;
import com.zalmeren.voxelmap.VoxelConstants;
import com.zalmeren.voxelmap.VoxelMap;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * The server's permissions: one UTF string holding a JSON object of booleans, for instance
 * {"radarAllowed":false,"radarPlayersAllowed":true,"map3dAllowed":false}. A key left out keeps the
 * current value.
 */
public record VoxelMapSettingsPayload(String settingsJson) implements CustomPacketPayload {
    public static final Type<VoxelMapSettingsPayload> PACKET_ID = new Type<>(Identifier.fromNamespaceAndPath("voxelmap", "settings"));
    public static final StreamCodec<FriendlyByteBuf, VoxelMapSettingsPayload> PACKET_CODEC = StreamCodec.of(
            (buf, value) -> buf.writeUtf(value.settingsJson),
            buf -> new VoxelMapSettingsPayload(buf.readUtf()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return PACKET_ID;
    }

    /** Applies the permissions on the client thread; a payload that is not a JSON object changes nothing. */
    public static void parse(VoxelMapSettingsPayload payload) {
        JsonObject json;
        // Gson's syntax errors and the non-object case both end in the same catch, so a bad
        // payload is only logged and no option changes.
        try {
            JsonElement element = JsonParser.parseString(payload.settingsJson);
            if (!element.isJsonObject()) {
                throw new IllegalArgumentException("not a JSON object");
            }
            json = element.getAsJsonObject();
        } catch (RuntimeException e) {
            VoxelConstants.getLogger().warn("Ignoring malformed VoxelMap settings payload: " + e.getMessage());
            return;
        }
        // Only the assignments run on the client thread; json is assigned once, so the lambda can
        // capture it.
        Minecraft.getInstance().execute(() -> {
            VoxelMap map = VoxelConstants.getVoxelMapInstance();
            MapSettingsManager options = map.getMapOptions();
            RadarSettingsManager radarOptions = map.getRadarOptions();
            options.map3dAllowed = flag(json, "map3dAllowed", options.map3dAllowed);
            radarOptions.radarAllowed = flag(json, "radarAllowed", radarOptions.radarAllowed);
            radarOptions.radarPlayersAllowed = flag(json, "radarPlayersAllowed", radarOptions.radarPlayersAllowed);
        });
    }

    private static boolean flag(JsonObject json, String key, boolean current) {
        JsonElement value = json.get(key);
        // A value of "false" as a string or JSON null is not a boolean primitive, so the current
        // value stays.
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean() ? value.getAsBoolean() : current;
    }
}
