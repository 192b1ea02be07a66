package calmetra.craft.armor.mixin;

import calmetra.craft.armor.system.CustomArmorSystem;

import net.minecraft.class_1282;
import net.minecraft.class_1309;
import net.minecraft.class_8103;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1309.class)
public abstract class LivingEntityArmorMixin {
    /**
    * this mixin handles armor and armor toughness damage reduction calculations for all living entities,
    * including players and mobs, it replaces vanilla's armor mechanics with calmetra's custom system.
    * it also handles special cases like fall damage, allowing configurable effectiveness of armor against fall damage
    */
    @Inject(method = "method_6132", at = @At("HEAD"), cancellable = true)
    private void calmetraCraftArmor$applyCustomArmor(class_1282 source, float amount, CallbackInfoReturnable<Float> cir) {
        // if custom armor mechanics are disabled, let vanilla handle the damage reduction
        if (!CustomArmorSystem.isEnabled()) {
            return;
        }
        // damage tagged to bypass armor is left to vanilla, unless it is fall damage, which still goes through the custom mechanics
        if (source.method_48789(class_8103.field_42241) && !source.method_48789(class_8103.field_42250)) {
            return;
        }

        // cast through Object so the mixin's own type can be viewed as the target class
        class_1309 entity = (class_1309) (Object) this; // this is a mixin so it's always a living entity
        float adjusted = CustomArmorSystem.applyCustomArmor(entity, source, amount);
        // setting a return value cancels the rest of the target method, so vanilla armor math is
        // skipped entirely here
        cir.setReturnValue(adjusted);
    }
}
