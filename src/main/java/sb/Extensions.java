package sb;

/** The extensions an AutoValue processor may be given; the processors here hold none. */
public final class Extensions {
}
