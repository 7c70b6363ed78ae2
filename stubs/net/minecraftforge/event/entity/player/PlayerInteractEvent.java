// Stand-in for the host (Forge), not part of the mod: a player right-clicks with a hand.
package net.minecraftforge.event.entity.player;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Canceling it stops the game's own handling of the click; the cancellation result is then what
 * the click returns (PASS until a listener sets it).
 */
public class PlayerInteractEvent extends PlayerEvent {
    private final InteractionHand hand;
    private final ItemStack itemStack;
    private InteractionResult cancellationResult = InteractionResult.PASS;

    protected PlayerInteractEvent(Player player, InteractionHand hand, ItemStack itemStack) {
        super(player);
        this.hand = hand;
        this.itemStack = itemStack;
    }

    /** getHand */
    public InteractionHand getHand() {
        return hand;
    }

    /** getItemStack: the stack in that hand. */
    public ItemStack getItemStack() {
        return itemStack;
    }

    /** setCancellationResult */
    public void setCancellationResult(InteractionResult result) {
        cancellationResult = result;
    }

    /** getCancellationResult */
    public InteractionResult getCancellationResult() {
        return cancellationResult;
    }

    /** A right-click on an entity. */
    public static class EntityInteract extends PlayerInteractEvent {
        private final Entity target;

        public EntityInteract(Player player, InteractionHand hand, Entity target, ItemStack held) {
            super(player, hand, held);
            this.target = target;
        }

        /** getTarget: the entity clicked. */
        public Entity getTarget() {
            return target;
        }
    }
}
