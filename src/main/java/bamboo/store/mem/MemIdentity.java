/*
 * Holds the numeric id and persistent class that MemStorage.create stamps on each new object; the
 * package-private setters let only code in this package change them after injection.
 */
package bamboo.store.mem;

import bamboo.store.Identity;
import bamboo.store.Persistent;

class MemIdentity implements Identity {

  private long id;
  private Class<? extends Persistent> persistentClass;

  //--- Public API -------------------------------------------------------

  @Override
  public long getId() {
    return id;
  }

  @Override
  public Class<? extends Persistent> getPersistentClass() {
    return persistentClass;
  }

  //--- Properties -------------------------------------------------------

  void setId(long id) {
    this.id = id;
  }

  void setPersistentClass(Class<? extends Persistent> persistentClass) {
    this.persistentClass = persistentClass;
  }
}
