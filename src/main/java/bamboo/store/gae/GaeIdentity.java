/*
 * Holds a Datastore Key as the storage identity of a persistent object. The id and class are both
 * derived from the key, and GaeObjectManager uses the class's full name as the kind. Equality and
 * hashing follow the key only, so two identities with no key compare equal.
 */
package bamboo.store.gae;

import bamboo.core.helpers.Safe;
import bamboo.store.Identity;
import bamboo.store.Persistent;
import bamboo.store.PersistentObject;
import bamboo.store.PersistentRef;

import com.google.appengine.api.datastore.Key;

class GaeIdentity implements Identity {
  private Key key;

  Key getKey() {
    return key;
  }

  void setKey(Key key) {
      this.key = key;
  }

  @Override
  public long getId() {
    // An identity with no key yet reports id 0, which GaeObjectManager.get treats as "no object".
    return key == null ? 0 : key.getId();
  }

  @Override
  public Class<? extends Persistent> getPersistentClass() {
    Key key = getKey();
    return key == null ? null : GaeObjectManager.getPersistentClass(key.getKind());
  }

  @Override
  public boolean equals(Object object) {
    return object != null && object instanceof Identity
        && Safe.equals(key, ((GaeIdentity) object).getKey());
  }

  @Override
  public int hashCode() {
    return key == null ? 0 : key.hashCode();
  }

  static GaeIdentity of(Persistent object) {
    // Expects a PersistentObject whose identity is a GaeIdentity, as bound in GaeStorageModule.
    return (GaeIdentity) ((PersistentObject) object).getIdentity();
  }

  static GaeIdentity of(PersistentRef<?> ref) {
    // A null reference yields null.
    return ref == null ? null : (GaeIdentity) ref.getIdentity();
  }
}
