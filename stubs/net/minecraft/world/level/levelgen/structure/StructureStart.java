// Stand-in for the host (Minecraft), not part of the mod: where one structure starts in a chunk.
package net.minecraft.world.level.levelgen.structure;

public class StructureStart {
    private final Structure structure;
    private final BoundingBox box;

    public StructureStart(Structure structure, BoundingBox box) {
        this.structure = structure;
        this.box = box;
    }

    /** getStructure */
    public Structure m_226861_() {
        return structure;
    }

    /** getBoundingBox */
    public BoundingBox m_73601_() {
        return box;
    }

    /** isValid: a start with a structure and a box (an empty start has neither). */
    public boolean m_73603_() {
        return structure != null && box != null;
    }
}
