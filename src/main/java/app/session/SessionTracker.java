package app.session;

import util.ListUtils;

import java.util.ArrayList;

final class SessionTracker {
   private final ArrayList sessions = new ArrayList();

   public SessionTracker() {}

   // Takes the last entry, if any; that path always ends in a throw.
   public final void releaseSession() {
      int index = ListUtils.lastIndex(this.sessions);
      // A negative index skips the call and throw, so the method then returns normally.
      if (0 <= index) {
         android.support.v4.media.session.a_2.a(this.sessions.get(index));
         throw null;
      }
   }
}
