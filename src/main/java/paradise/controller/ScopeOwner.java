package paradise.controller;

import java.util.concurrent.CancellationException;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CompletableJob;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.SupervisorKt;
import org.jetbrains.annotations.NotNull;

/**
 * Owns one coroutine scope whose context is the scope's own job plus the JavaFX Main
 * dispatcher; cancelScope cancels every job started in it.
 */
public final class ScopeOwner implements CoroutineScope {
   @NotNull
   private final CompletableJob job = SupervisorKt.SupervisorJob(null);

   @Override
   @NotNull
   public final CoroutineContext getCoroutineContext() {
      return this.job.plus(Dispatchers.getMain());
   }

   /**
    * Passes a null cause, so the scope is cancelled with a default CancellationException.
    */
   public final void cancelScope() {
      this.job.cancel((CancellationException)null);
   }
}
