/*
 * Part of the host stand-in: the mobs the launcher can put into a level, each an entity type with
 * the renderer the game makes for it. Alex's Mobs' grizzly bear (its own box model, a head among
 * its named boxes), a crocodile on Citadel's box model (no head box), Minecraft's cow on a plain
 * host model, and a centipede's body segment (IHurtableMultipart), which has no renderer of its own
 * here.
 */
package launcher;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.github.alexthe666.alexsmobs.entity.IHurtableMultipart;

import java.util.List;
import java.util.Map;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public final class LauncherMobs {
    private static final EntityType<LivingEntity> GRIZZLY_BEAR = new EntityType<>(Identifier.fromNamespaceAndPath("alexsmobs", "grizzly_bear"));
    private static final EntityType<LivingEntity> CROCODILE = new EntityType<>(Identifier.fromNamespaceAndPath("alexsmobs", "crocodile"));
    private static final EntityType<LivingEntity> COW = new EntityType<>(Identifier.withDefaultNamespace("cow"));
    private static final EntityType<LivingEntity> CENTIPEDE_BODY = new EntityType<>(Identifier.fromNamespaceAndPath("alexsmobs", "centipede_body"));
    private static final Map<String, EntityType<LivingEntity>> TYPES = Map.of("alexsmobs:grizzly_bear", GRIZZLY_BEAR,
            "alexsmobs:crocodile", CROCODILE, "minecraft:cow", COW, "alexsmobs:centipede_body", CENTIPEDE_BODY);

    private LauncherMobs() {
    }

    /** Makes the renderers of the mob types, as the game does when it loads its resources. */
    public static void registerRenderers(EntityRenderDispatcher dispatcher) {
        dispatcher.register(GRIZZLY_BEAR, new LivingEntityRenderer<>(new GrizzlyBearModel()));
        dispatcher.register(CROCODILE, new LivingEntityRenderer<>(new CrocodileModel()));
        dispatcher.register(COW, new LivingEntityRenderer<>(new CowModel()));
    }

    /** Puts a mob of type {@code id} into the level at x, y, z, as the server's spawn packet does. */
    public static LivingEntity spawn(ClientLevel level, String id, double x, double y, double z) {
        EntityType<LivingEntity> type = TYPES.get(id);
        if (type == null) {
            throw new IllegalArgumentException("no mob type " + id + "; known: " + TYPES.keySet());
        }
        LivingEntity mob = type == CENTIPEDE_BODY ? new CentipedeBody(type, level) : new LivingEntity(type, level) {
        };
        mob.setPos(x, y, z);
        mob.setOldPosAndRot();
        level.addEntity(mob);
        return mob;
    }

    /** One segment of a centipede's body. */
    static final class CentipedeBody extends LivingEntity implements IHurtableMultipart {
        CentipedeBody(EntityType<LivingEntity> type, Level level) {
            super(type, level);
        }
    }

    /** A 16x14x28 body on four legs, a 10x10x8 head in front. */
    static final class GrizzlyBearModel extends com.github.alexthe666.alexsmobs.citadel.client.model.AdvancedEntityModel<Entity> {
        private final com.github.alexthe666.alexsmobs.citadel.client.model.AdvancedModelBox body = new com.github.alexthe666.alexsmobs.citadel.client.model.AdvancedModelBox(this, "body");
        private final com.github.alexthe666.alexsmobs.citadel.client.model.AdvancedModelBox head = new com.github.alexthe666.alexsmobs.citadel.client.model.AdvancedModelBox(this, "head");
        private final com.github.alexthe666.alexsmobs.citadel.client.model.AdvancedModelBox legs = new com.github.alexthe666.alexsmobs.citadel.client.model.AdvancedModelBox(this, "legs");

        GrizzlyBearModel() {
            this.body.setRotationPoint(0, 6, 0);
            this.body.addBox(-8, -7, -14, 16, 14, 28);
            this.head.setRotationPoint(0, -2, -14);
            this.head.addBox(-5, -5, -8, 10, 10, 8);
            this.legs.setRotationPoint(0, 7, 0);
            for (int[] at : new int[][] {{-8, -14}, {4, -14}, {-8, 10}, {4, 10}}) {
                this.legs.addBox(at[0], 0, at[1], 4, 11, 4);
            }
            this.body.addChild(this.head);
            this.body.addChild(this.legs);
        }

        @Override
        public Iterable<com.github.alexthe666.alexsmobs.citadel.client.model.AdvancedModelBox> parts() {
            return List.of(this.body);
        }

        @Override
        public Iterable<com.github.alexthe666.alexsmobs.citadel.client.model.AdvancedModelBox> getAllParts() {
            return List.of(this.body, this.head, this.legs);
        }
    }

    /** A flat 12x6x32 body and a 6x4x24 tail behind it. */
    static final class CrocodileModel extends com.github.alexthe666.citadel.client.model.AdvancedEntityModel<Entity> {
        private final com.github.alexthe666.citadel.client.model.AdvancedModelBox body = new com.github.alexthe666.citadel.client.model.AdvancedModelBox(this, "body");
        private final com.github.alexthe666.citadel.client.model.AdvancedModelBox tail = new com.github.alexthe666.citadel.client.model.AdvancedModelBox(this, "tail");

        CrocodileModel() {
            this.body.setRotationPoint(0, 18, 0);
            this.body.addBox(-6, -3, -16, 12, 6, 32);
            this.tail.setRotationPoint(0, 0, 16);
            this.tail.addBox(-3, -2, 0, 6, 4, 24);
            this.body.addChild(this.tail);
        }

        @Override
        public Iterable<com.github.alexthe666.citadel.client.model.AdvancedModelBox> parts() {
            return List.of(this.body);
        }

        @Override
        public Iterable<com.github.alexthe666.citadel.client.model.AdvancedModelBox> getAllParts() {
            return List.of(this.body, this.tail);
        }
    }

    /** The host's own kind of model: not a box model of Alex's Mobs or Citadel. */
    static final class CowModel extends EntityModel<Entity> {
        @Override
        public void renderToBuffer(PoseStack poseStack, VertexConsumer buffer, int light, int overlay, float red, float green, float blue, float alpha) {
        }
    }
}
