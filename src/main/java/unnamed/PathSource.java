package unnamed;

// What a scene node is added for.
public interface PathSource {
}
