/**
 * Grain grid position, chained through next into a singly linked list.
 */
public final class Particle {
    public int posX;
    public int posY;

    public Particle next;
}
