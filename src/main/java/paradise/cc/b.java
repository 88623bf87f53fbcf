package paradise.cc;

import paradise.bE.g;
import paradise.bG.f;
import paradise.bK.C;
import paradise.be.l;
import paradise.bu.e;
import paradise.ce.h;

public final class b {
    @paradise.cR.a
    private final f a;
    @paradise.cR.a
    private final g b;

    public b(@paradise.cR.a f provider, @paradise.cR.a g deserializer) {
        l.c(provider, "");
        l.c(deserializer, "");
        this.a = provider;
        this.b = deserializer;
    }

    @paradise.cR.a
    public final f a() {
        return this.a;
    }

    @paradise.cR.b
    public final e a(@paradise.cR.a paradise.bK.g element) {
        l.c(element, "");
        paradise.bT.b qualifiedName = element.f();
        // An element of kind C.a with a qualified name is resolved straight through the
        // deserializer.
        if (qualifiedName != null && element.i() == C.a) {
            return b.a(qualifiedName);
        }
        // A nested element is looked up by its j() name in the scope of its recursively resolved
        // outer class; any non-class result gives null.
        paradise.bK.g outer = element.u();
        if (outer != null) {
            e outerDescriptor = a(outer);
            h scope = outerDescriptor == null ? null : outerDescriptor.B();
            paradise.bu.h classifier = scope == null ? null : scope.c(element.j(), (paradise.bC.a) paradise.bC.c.FROM_JAVA_LOADER);
            return classifier instanceof e ? (e) classifier : null;
        }
        // Without an outer element or a qualified name there is nothing to look up.
        if (qualifiedName == null) {
            return null;
        }
        f provider = this.a;
        paradise.bT.b parentName = qualifiedName.d();
        l.b(parentName, "");
        // The fragment comes from the parent name; null when the provider has none.
        paradise.bH.h fragment = paradise.aQ.l.f(provider.b(parentName));
        if (fragment == null) {
            return null;
        }
        return fragment.a(element);
    }
}
