package paradise.controller;

import java.util.concurrent.CancellationException;

import kotlinx.coroutines.H;
import kotlinx.coroutines.W;
import kotlinx.coroutines.ak;
import kotlinx.coroutines.ao;

/**
 * Owns one coroutine scope whose context is the scope's own context plus the value from
 * paradise.cB.d.a(); cancelScope cancels every job started in it.
 */
public final class ScopeOwner implements H {
   @paradise.cR.a
   private final kotlinx.coroutines.s scope = ao.a(null, 1, null);

   @Override
   @paradise.cR.a
   public final paradise.aU.g a() {
      W dispatchers = W.INSTANCE;
      return this.scope.a((paradise.aU.g)paradise.cB.d.a());
   }

   /**
    * Passes a null cause, so the scope is cancelled with a default CancellationException.
    */
   public final void cancelScope() {
      ((ak)this.scope).a((CancellationException)null);
   }
}
