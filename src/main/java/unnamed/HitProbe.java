package unnamed;

/** What a shot of each weapon kind asks of a formation or an event it may meet. */
public interface HitProbe {
    /** Shot kind 0: true when the shot at the point hits. */
    boolean hitBy(Point point);

    /** Kind 1, the continuous laser held at the point. */
    boolean follow(Point point);

    /** Kind 2, the bomb: true when it is caught at the point. */
    boolean catches(Point point);

    /** Kind 3, the broad beams: true when one of them reaches. */
    boolean reaches(Point point);
}
