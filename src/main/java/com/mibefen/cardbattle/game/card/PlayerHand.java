/*
 * Tracks one player's hand during a match. It holds a list of card stacks (each CardInstance
 * carries a count), a single carried-weapon slot kept outside that list, per-instance shield
 * durability and sleep flags, and per-instance weapon wear. Adding a weapon definition fills the
 * weapon slot first; any add then tops up matching stacks and opens new stacks up to the hand
 * limit. The removal methods drop a stack's shield state and wear entry along with it. Shields
 * block in hand order, and a shield or weapon that reaches zero durability leaves the hand. Every
 * public instance method is synchronized on the hand, and the private helpers run only inside
 * those methods.
 */
package com.mibefen.cardbattle.game.card;

import com.mibefen.cardbattle.config.GameConfig;
import com.mibefen.cardbattle.game.battle.DurabilityLimits;
import com.mibefen.cardbattle.game.battle.WeaponProfiles;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/** One runtime hand. One card instance is one stack; a separate slot holds the carried weapon. */
public final class PlayerHand {
    /**
     * Ordinary hand slots in insertion order. New slots are appended, so the last element is the
     * newest, and this order is the hand order that shields are ranked by. size() counts these
     * slots only.
     */
    private final List<CardInstance> stacks = new ArrayList<>();
    /**
     * Holds shield state for shield instances in stacks, matched by instanceId. The records are
     * immutable, so every change replaces the element at its index.
     */
    private final List<ShieldState> shields = new ArrayList<>();
    /**
     * The carried weapon, held apart from stacks so it never counts toward handLimit in the bulk
     * add. It is null when no weapon is carried.
     */
    private CardInstance weaponSlot;

    /**
     * Result of a bulk add: how many copies went into the hand and how many were dropped for lack
     * of room. Both counts must be non-negative.
     */
    public record AddOutcome(int added, int discarded) {
        public AddOutcome { if (added < 0 || discarded < 0) throw new IllegalArgumentException("Counts cannot be negative"); }
        public boolean discardedAny() { return discarded > 0; }
    }

    /**
     * Registers full-durability, awake state for a shield card that is already in stacks. A second
     * call for the same instance does nothing, and add already registers shields, so this returns
     * early for a card that came in through add.
     */
    public synchronized void equipShield(CardInstance card) {
        Objects.requireNonNull(card, "card");
        if (!isShieldCard(card.definition())) throw new IllegalArgumentException("A passive shield must be a shield card");
        if (!stacks.contains(card)) throw new IllegalArgumentException("Shield must remain in the hand");
        if (shields.stream().anyMatch(shield -> shield.instanceId().equals(card.instanceId()))) return;
        shields.add(new ShieldState(card.instanceId(), cardMaxDurability(card.definition()), false));
    }

    /** Shields in the order their cards sit within the hand. */
    public synchronized List<ShieldState> shieldsInHandOrder() {
        // Stream.sorted is stable, so shields at the same index keep their list order. Untracked
        // instances all share Integer.MAX_VALUE and fall to the end.
        return shields.stream()
                .sorted(Comparator.comparingInt(shield -> handIndex(shield.instanceId())))
                .toList();
    }

    /**
     * Returns the position of the instance in stacks, or Integer.MAX_VALUE when it is absent so
     * that it sorts last. Each call is a linear scan.
     */
    private int handIndex(UUID instanceId) {
        for (int i = 0; i < stacks.size(); i++) {
            if (stacks.get(i).instanceId().equals(instanceId)) return i;
        }
        return Integer.MAX_VALUE;
    }

    /** First shield that can block: earliest in hand order and not asleep. */
    public synchronized ShieldState firstReadyShield() {
        // Returns null rather than an empty Optional when there are no shields or every shield is
        // broken or asleep.
        return shieldsInHandOrder().stream()
                .filter(shield -> shield.durability() > 0 && !shield.asleep())
                .findFirst()
                .orElse(null);
    }

    /** Reduces the instance's durability; broken shields leave the hand. Returns the discarded card, if any. */
    public synchronized Optional<CardInstance> damageShield(UUID instanceId, int amount) {
        for (int i = 0; i < shields.size(); i++) {
            ShieldState shield = shields.get(i);
            if (!shield.instanceId().equals(instanceId)) continue;
            // Clamped at zero so overkill still breaks the shield: durability 3 hit for 5 gives 0,
            // not -2.
            int remaining = Math.max(0, shield.durability() - amount);
            // A broken shield loses its state and its stack together, and the stack is returned so
            // the caller can discard it. If the card is no longer in stacks, only the state is
            // dropped.
            if (remaining == 0) {
                shields.remove(i);
                for (int j = 0; j < stacks.size(); j++) {
                    if (stacks.get(j).instanceId().equals(instanceId)) return Optional.of(stacks.remove(j));
                }
                return Optional.empty();
            }
            shields.set(i, new ShieldState(instanceId, remaining, shield.asleep()));
            return Optional.empty();
        }
        // An untracked id is ignored and gives an empty result.
        return Optional.empty();
    }

    /**
     * Sets the sleep flag on one tracked shield and keeps its durability; an untracked id does
     * nothing. firstReadyShield skips sleeping shields.
     */
    public synchronized void setShieldSleep(UUID instanceId, boolean asleep) {
        for (int i = 0; i < shields.size(); i++) {
            ShieldState shield = shields.get(i);
            if (shield.instanceId().equals(instanceId)) { shields.set(i, new ShieldState(instanceId, shield.durability(), asleep)); return; }
        }
    }

    /**
     * Returns false for an unknown id, so a card with no shield state reads as awake.
     */
    public synchronized boolean shieldAsleep(UUID cardInstanceId) {
        for (ShieldState shield : shields) if (shield.instanceId().equals(cardInstanceId)) return shield.asleep();
        return false;
    }

    /** Wakes every asleep shield. */
    public synchronized void wakeShields() {
        shields.replaceAll(shield -> new ShieldState(shield.instanceId(), shield.durability(), false));
    }

    public record ShieldState(UUID instanceId, int durability, boolean asleep) {}

    /* Durability left per weapon instance; a missing entry means full durability. */
    private final Map<UUID, Integer> weaponDurability = new HashMap<>();

    /**
     * Looks in the weapon slot first, then in stacks, and returns null when the instance is held
     * in neither. Unlike contains, this lookup sees the weapon slot.
     */
    private CardInstance instanceOf(UUID instanceId) {
        if (weaponSlot != null && weaponSlot.instanceId().equals(instanceId)) return weaponSlot;
        for (CardInstance stack : stacks) if (stack.instanceId().equals(instanceId)) return stack;
        return null;
    }

    /** A weapon's uses remaining, or a shield's durability remaining; zero for anything else. */
    public synchronized int cardDurability(UUID instanceId) {
        Objects.requireNonNull(instanceId, "instanceId");
        CardInstance card = instanceOf(instanceId);
        // An instance that is not in the hand reads 0. A shield reads its tracked state and falls
        // back to full durability when it has none. A weapon reads its stored wear, where a
        // missing entry means untouched.
        if (card == null) return 0;
        CardDefinition definition = card.definition();
        if (isShieldCard(definition)) {
            for (ShieldState shield : shields) if (shield.instanceId().equals(instanceId)) return shield.durability();
            return cardMaxDurability(definition);
        }
        if (definition.kind() != CardKind.WEAPON) return 0;
        Integer stored = weaponDurability.get(instanceId);
        return stored == null ? cardMaxDurability(definition) : stored;
    }

    /** Full durability for this card: {@code combat.shield.durability} for shields, the weapon profile's for weapons, otherwise zero. */
    public static int cardMaxDurability(CardDefinition definition) {
        Objects.requireNonNull(definition, "definition");
        // Shield durability comes from config, passed through DurabilityLimits.clamp under the
        // same key. A weapon uses its profile, looked up by the definition id string, and a weapon
        // with no profile gets 0.
        if (isShieldCard(definition)) return DurabilityLimits.clamp("combat.shield.durability", GameConfig.integer("combat.shield.durability"));
        if (definition.kind() != CardKind.WEAPON) return 0;
        return WeaponProfiles.find(definition.id().toString())
                .map(profile -> profile.durability())
                .orElse(0);
    }

    /** The instance of a carried weapon card a battle resolves against. */
    public synchronized Optional<CardInstance> weaponInstanceFor(String cardId) {
        Objects.requireNonNull(cardId, "cardId");
        // The weapon slot takes priority; otherwise the first matching stack in hand order is
        // used.
        if (weaponSlot != null && weaponSlot.isCard(cardId)) return Optional.of(weaponSlot);
        return stacks.stream().filter(stack -> stack.isCard(cardId)).findFirst();
    }

    /**
     * Wears a weapon instance down by {@code amount} durability. Returns true when it broke and left the hand.
     */
    public synchronized boolean damageWeapon(UUID instanceId, int amount) {
        Objects.requireNonNull(instanceId, "instanceId");
        if (amount <= 0) throw new IllegalArgumentException("amount must be positive");
        CardInstance card = instanceOf(instanceId);
        if (card == null || card.definition().kind() != CardKind.WEAPON) {
            throw new IllegalStateException("That weapon card is not in your hand");
        }
        // Wear builds on current durability. A profile of 10 with no stored entry reads 10, and
        // damage 3 stores 7. A weapon whose durability is 0 breaks on any damage.
        int remaining = Math.max(0, cardDurability(instanceId) - amount);
        if (remaining > 0) { weaponDurability.put(instanceId, remaining); return false; }
        // At zero the wear entry is dropped and the whole instance leaves the hand, whatever its
        // count, from whichever place held it.
        weaponDurability.remove(instanceId);
        if (weaponSlot != null && weaponSlot.instanceId().equals(instanceId)) weaponSlot = null;
        else stacks.removeIf(stack -> stack.instanceId().equals(instanceId));
        return true;
    }

    /**
     * Appends an existing instance as a new slot and refuses an instanceId already in stacks.
     * Shield cards get full-durability state. This path ignores both the hand limit and maxStack.
     */
    public synchronized void add(CardInstance card) {
        Objects.requireNonNull(card, "card");
        if (stacks.stream().anyMatch(existing -> existing.instanceId().equals(card.instanceId())))
            throw new IllegalArgumentException("Card instance is already in this hand");
        stacks.add(card);
        if (isShieldCard(card.definition())) shields.add(
                new ShieldState(card.instanceId(), cardMaxDurability(card.definition()), false));
    }

    /** Adds copies of one definition, filling same-ID capacity before creating new hand slots. */
    public synchronized AddOutcome add(CardDefinition definition, int count, int maxStack, int handLimit) {
        Objects.requireNonNull(definition, "definition");
        if (count <= 0) throw new IllegalArgumentException("count must be positive");
        if (maxStack <= 0) throw new IllegalArgumentException("maxStack must be positive");
        // handLimit caps the number of stacks, not copies. A limit of 0 allows no new slots but
        // still tops up existing ones.
        if (handLimit < 0) throw new IllegalArgumentException("handLimit cannot be negative");
        int remaining = count;
        int added = 0;
        // Weapons try the carried slot first. An empty slot takes up to maxStack copies as a fresh
        // instance, and a slot holding the same id is topped up to maxStack. A different weapon in
        // the slot leaves every copy for stacks.
        if (definition.kind() == CardKind.WEAPON) {
            if (weaponSlot == null) {
                int moved = Math.min(maxStack, remaining);
                weaponSlot = CardInstance.create(definition).withCount(moved);
                remaining -= moved;
                added += moved;
            } else if (weaponSlot.definition().id().equals(definition.id()) && weaponSlot.count() < maxStack) {
                int moved = Math.min(maxStack - weaponSlot.count(), remaining);
                weaponSlot = weaponSlot.withCount(weaponSlot.count() + moved);
                remaining -= moved;
                added += moved;
            }
        }
        // Tops up same-id stacks in hand order before any new slot is made.
        for (int i = 0; i < stacks.size() && remaining > 0; i++) {
            CardInstance stack = stacks.get(i);
            if (!stack.definition().id().equals(definition.id())) continue;
            int room = maxStack - stack.count();
            if (room <= 0) continue;
            int moved = Math.min(room, remaining);
            stacks.set(i, stack.withCount(stack.count() + moved));
            remaining -= moved;
            added += moved;
        }
        // Opens new slots of at most maxStack copies while under the limit. Example: count 5,
        // maxStack 3, handLimit 3, and a hand of two slots, one holding 2 copies of this card.
        // Topping up moves 1, a new slot takes 3, and the limit stops the last 1, giving
        // AddOutcome(4, 1).
        while (remaining > 0 && stacks.size() < handLimit) {
            int moved = Math.min(maxStack, remaining);
            CardInstance stack = CardInstance.create(definition).withCount(moved);
            stacks.add(stack);
            // New shield slots need state here, or firstReadyShield and damageShield would not see
            // them.
            if (isShieldCard(definition)) shields.add(
                    new ShieldState(stack.instanceId(), cardMaxDurability(definition), false));
            remaining -= moved;
            added += moved;
        }
        return new AddOutcome(added, remaining);
    }

    /**
     * Removes a whole stack from stacks only, never from the weapon slot, together with its shield
     * state and wear entry.
     */
    public synchronized Optional<CardInstance> remove(UUID instanceId) {
        Objects.requireNonNull(instanceId, "instanceId");
        for (int i = 0; i < stacks.size(); i++) {
            if (stacks.get(i).instanceId().equals(instanceId)) {
                CardInstance removed = stacks.remove(i);
                shields.removeIf(shield -> shield.instanceId().equals(instanceId));
                weaponDurability.remove(instanceId);
                return Optional.of(removed);
            }
        }
        return Optional.empty();
    }

    /**
     * The last slot is the most recently appended one; an empty hand gives an empty result.
     */
    public synchronized Optional<CardInstance> removeNewestSlot() {
        if (stacks.isEmpty()) return Optional.empty();
        return remove(stacks.get(stacks.size() - 1).instanceId());
    }

    /**
     * Takes one copy from a stack, and taking the last copy removes the stack and its side state.
     * The weapon slot is not searched, so a weapon-slot id returns false.
     */
    public synchronized boolean removeOne(UUID instanceId) {
        Objects.requireNonNull(instanceId, "instanceId");
        for (int i = 0; i < stacks.size(); i++) {
            CardInstance stack = stacks.get(i);
            if (!stack.instanceId().equals(instanceId)) continue;
            if (stack.count() <= 1) {
                stacks.remove(i);
                shields.removeIf(shield -> shield.instanceId().equals(instanceId));
                weaponDurability.remove(instanceId);
            } else stacks.set(i, stack.withCount(stack.count() - 1));
            return true;
        }
        return false;
    }

    /**
     * Takes up to count copies by card id, weapon slot first and then stacks in hand order. It
     * returns how many were actually taken, which can be less than count. Emptied stacks are
     * removed with their side state.
     */
    public synchronized int consume(String cardId, int count) {
        Objects.requireNonNull(cardId, "cardId");
        if (count <= 0) throw new IllegalArgumentException("count must be positive");
        int remaining = count;
        if (remaining > 0 && weaponSlot != null && weaponSlot.isCard(cardId)) {
            int moved = Math.min(weaponSlot.count(), remaining);
            remaining -= moved;
            if (moved >= weaponSlot.count()) { weaponDurability.remove(weaponSlot.instanceId()); weaponSlot = null; }
            else weaponSlot = weaponSlot.withCount(weaponSlot.count() - moved);
        }
        for (int i = 0; i < stacks.size() && remaining > 0; i++) {
            CardInstance stack = stacks.get(i);
            if (!stack.isCard(cardId)) continue;
            int moved = Math.min(stack.count(), remaining);
            remaining -= moved;
            // i-- revisits the index that the next stack shifted into.
            if (moved >= stack.count()) { stacks.remove(i); shields.removeIf(shield -> shield.instanceId().equals(stack.instanceId())); weaponDurability.remove(stack.instanceId()); i--; }
            else stacks.set(i, stack.withCount(stack.count() - moved));
        }
        return count - remaining;
    }

    /**
     * All or nothing: the total is checked first, so either exactly count copies are taken or none
     * are. Only stacks are searched, and a count of 0 returns true without removing anything.
     */
    public synchronized boolean consumeMaterial(String materialItemId, int count) {
        if (materialCount(materialItemId) < count) return false;
        return consumeMaterialInternal(materialItemId, count) == count;
    }

    private int consumeMaterialInternal(String materialItemId, int count) {
        int remaining = count;
        for (int i = 0; i < stacks.size() && remaining > 0; i++) {
            CardInstance stack = stacks.get(i);
            if (!materialItemId.equals(materialItemIdOf(stack.definition()))) continue;
            int moved = Math.min(stack.count(), remaining);
            remaining -= moved;
            // i-- revisits the index that the next stack shifted into after the removal.
            if (moved >= stack.count()) { stacks.remove(i); shields.removeIf(shield -> shield.instanceId().equals(stack.instanceId())); weaponDurability.remove(stack.instanceId()); i--; }
            else stacks.set(i, stack.withCount(stack.count() - moved));
        }
        return count - remaining;
    }

    public synchronized int countOf(String cardId) {
        int total = 0;
        // Counts copies in stacks and also in the weapon slot.
        for (CardInstance stack : stacks) if (stack.isCard(cardId)) total += stack.count();
        if (weaponSlot != null && weaponSlot.isCard(cardId)) total += weaponSlot.count();
        return total;
    }

    public synchronized Optional<CardInstance> weaponCard() { return Optional.ofNullable(weaponSlot); }
    public synchronized List<CardInstance> weaponSnapshot() { return weaponSlot == null ? List.of() : List.of(weaponSlot); }

    /**
     * Counts stacks only; the weapon slot is never counted as material.
     */
    public synchronized int materialCount(String materialItemId) {
        int total = 0;
        for (CardInstance stack : stacks) if (materialItemId.equals(materialItemIdOf(stack.definition()))) total += stack.count();
        return total;
    }

    /**
     * Sums copies per material id across stacks, skips non-material cards, and returns an
     * unmodifiable copy.
     */
    public synchronized Map<String, Integer> materialCounts() {
        Map<String, Integer> totals = new LinkedHashMap<>();
        for (CardInstance stack : stacks) {
            String material = materialItemIdOf(stack.definition());
            if (material == null) continue;
            totals.merge(material, stack.count(), Integer::sum);
        }
        return Map.copyOf(totals);
    }

    /**
     * Searches stacks only; cardInstance also sees the weapon slot.
     */
    public synchronized boolean contains(UUID instanceId) {
        return stacks.stream().anyMatch(card -> card.instanceId().equals(instanceId));
    }
    public synchronized Optional<CardInstance> cardInstance(UUID instanceId) { Objects.requireNonNull(instanceId, "instanceId"); return Optional.ofNullable(instanceOf(instanceId)); }
    public synchronized boolean containsCard(String cardId) { return countOf(cardId) > 0; }
    /**
     * size counts slots in stacks, while cardCount counts copies and includes the weapon slot.
     */
    public synchronized int size() { return stacks.size(); }
    public synchronized int cardCount() {
        int total = weaponSlot == null ? 0 : weaponSlot.count();
        for (CardInstance stack : stacks) total += stack.count();
        return total;
    }
    /**
     * Copies stacks and leaves out the weapon slot, which weaponSnapshot returns.
     */
    public synchronized List<CardInstance> snapshot() { return List.copyOf(stacks); }
    public synchronized Optional<CardInstance> stackOf(String cardId) { return stacks.stream().filter(stack -> stack.isCard(cardId)).findFirst(); }
    /**
     * Null for non-material definitions, which the material methods skip.
     */
    private static String materialItemIdOf(CardDefinition definition) {
        return definition.isMaterial() ? definition.materialItemId().toString() : null;
    }
    /**
     * Both the kind and the icon must match: a shield is a passive utility card whose icon item id
     * ends in :shield.
     */
    public static boolean isShieldCard(CardDefinition definition) {
        return definition.kind() == CardKind.UTILITY_PASSIVE && definition.iconItem().toString().endsWith(":shield");
    }
}
