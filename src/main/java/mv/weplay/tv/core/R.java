package mv.weplay.tv.core;

public final class R {
    private R() {}
}
