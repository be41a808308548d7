/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.client.renderer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.pipeline.RenderTarget;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import launcher.DrawRecord;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * A post-processing chain read from its JSON: each pass names a program
 * (shaders/program/NAME.json) whose vertex and fragment sources must be there too. Nothing is
 * compiled; processing the chain is recorded.
 */
public class PostChain {
    private final Identifier id;
    private final List<String> passes = new ArrayList<>();
    private int width;
    private int height;

    public PostChain(TextureManager textureManager, ResourceManager resourceManager, RenderTarget screenTarget, Identifier id) throws IOException {
        this.id = id;
        this.width = screenTarget.width;
        this.height = screenTarget.height;
        JsonObject chain = read(resourceManager, id);
        // Only each pass's program name is read here; the real chain also builds the JSON's
        // targets and each pass's input and output targets.
        for (JsonElement pass : chain.getAsJsonArray("passes")) {
            Identifier program = Identifier.parse(pass.getAsJsonObject().get("name").getAsString());
            JsonObject shader = read(resourceManager, Identifier.fromNamespaceAndPath(program.getNamespace(), "shaders/program/" + program.getPath() + ".json"));
            for (String stage : new String[] {"vertex", "fragment"}) {
                Identifier source = Identifier.parse(shader.get(stage).getAsString());
                String suffix = stage.equals("vertex") ? ".vsh" : ".fsh";
                resourceManager.getResourceOrThrow(Identifier.fromNamespaceAndPath(source.getNamespace(), "shaders/program/" + source.getPath() + suffix)).open().close();
            }
            this.passes.add(program.toString());
        }
    }

    private static JsonObject read(ResourceManager resourceManager, Identifier id) throws IOException {
        try (InputStream in = resourceManager.getResourceOrThrow(id).open()) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /**
     * Only the size that process records is kept; the real chain also resizes its intermediate
     * render targets.
     */
    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void process(float partialTick) {
        DrawRecord.add("post " + this.id + " " + this.width + "x" + this.height + " " + this.passes);
    }
}
