package paradise.cc;

import java.util.Collection;
import java.util.List;

import paradise.bX.f;
import paradise.be.l;
import paradise.br.k;
import paradise.bu.Z;
import paradise.bu.ac;
import paradise.bu.e;
import paradise.bu.h;
import paradise.bu.s;
import paradise.cl.C;

public final class a {

    /**
     * False unless the descriptor is a paradise.bu.d, s.a on f() is false, and neither f.a nor
     * paradise.bX.d.h holds for its container; then true if any parameter type passes b.
     */
    public static final boolean a(@paradise.cR.a paradise.bu.b descriptor) {
        l.c(descriptor, "");
        paradise.bu.d function = descriptor instanceof paradise.bu.d ? (paradise.bu.d) descriptor : null;
        if (function == null) {
            return false;
        }
        if (s.a(function.f())) {
            return false;
        }
        e container = function.w();
        l.b(container, "");
        if (f.a((paradise.bu.l) container)) {
            return false;
        }
        if (paradise.bX.d.h((paradise.bu.l) function.w())) {
            return false;
        }
        List list = function.j();
        l.b(list, "");
        Iterable iterable = list;
        // true as soon as any parameter type matches
        if (!(iterable instanceof Collection) || !((Collection) iterable).isEmpty()) {
            for (Object parameter : iterable) {
                C type = ((ac) parameter).z();
                l.b(type, "");
                if (b(type)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean a(@paradise.cR.a C type) {
        l.c(type, "");
        h classifier = type.m_().f();
        Boolean result;
        // A type with no classifier gives null, which the comparison below treats as false.
        if (classifier == null) {
            result = null;
        } else {
            paradise.bu.l declaration = (paradise.bu.l) classifier;
            l.c(declaration, "");
            // True only when f.a holds and the declaration's paradise.cb.a.b value differs from
            // k.h.
            result = f.a(declaration) && !l.a(paradise.cb.a.b((paradise.bu.l) (e) declaration), k.h);
        }
        return l.a(result, Boolean.TRUE);
    }

    private static final boolean b(C type) {
        return a(type) || c(type);
    }

    private static final boolean c(C type) {
        h classifier = type.m_().f();
        Z typeParameter = classifier instanceof Z ? (Z) classifier : null;
        if (typeParameter == null) {
            return false;
        }
        // A type parameter is checked by recursing on the type paradise.cp.a.a returns for it.
        return b(paradise.cp.a.a(typeParameter));
    }
}
