/**
 * Keeps records of a key, a value, an extra integer and flags in doubly linked lists whose nodes
 * come from a fixed pool of 512. acquire and release treat the pool as a stack indexed by poolTop,
 * and initPool must run first because acquire reads the pool array. insertValue keeps a list in
 * ascending key order, using seekNode to find where a key goes. It returns the possibly changed
 * head, which callers must store. release neither unlinks nor resets a node; acquire resets it on
 * the way out.
 */
public class Cell
  implements Listener
{
  static final int POOL_SIZE = 512;
  static Cell[] pool = null;
  static int poolTop = 0;
  static final int MAX_DEPTH = 16;
  Cell prev;
  Cell next;
  byte flags;
  int key;
  int value;
  int extra;
  
  private Cell()
  {
    reset();
  }
  
  static Cell acquire()
  {
    // Pops the top of the stack. poolTop counts down from POOL_SIZE - 1 after initPool, so all 512
    // nodes can be taken.
    Cell cell = pool[poolTop];
    poolTop -= 1;
    cell.reset();
    return cell;
  }
  
  /**
   * Creates a node only for a positive amount. Drops the node when the combined value falls to
   * zero or below. Returns the list's head, which is the new node when it goes before the old
   * head, and the next node when the head itself is dropped.
   */
  static Cell insertValue(Cell head, int key, int operation, int amount, int extra)
  {
    if (head == null) {
      return null;
    }
    if (key < head.key)
    {
      if (amount > 0)
      {
        Cell created = acquire();
        created.key = key;
        created.value = amount;
        created.extra = extra;
        created.append(head);
        head = created;
      }
    }
    else
    {
      // Needs no null check, because key >= head.key here, so seekNode returns the node with the
      // largest key not above key. Example: with keys 2,5,9 and key 6 it returns node 5, and the
      // new node goes after it, giving 2,5,6,9.
      Cell found = head.seekNode(key);
      if (found.key == key)
      {
        found.value = GameScreen.applyOperator(found.value, operation, amount);
        if (found.value <= 0)
        {
          // The head moves on before unlinking, since unlink cannot update the caller's head
          // reference.
          if (head.equals(found)) {
            head = head.next;
          }
          found.unlink();
          found.release();
        }
      }
      else if (amount > 0)
      {
        Cell inserted = acquire();
        inserted.key = key;
        inserted.value = amount;
        inserted.extra = extra;
        found.append(inserted);
      }
    }
    return head;
  }
  
  static void linkNode(Cell target, Cell node)
  {
    if (target == null) {
      return;
    }
    target.append(node);
  }
  
  static void initPool()
  {
    if (pool != null) {
      return;
    }
    pool = new Cell[POOL_SIZE];
    poolTop = POOL_SIZE - 1;
    for (int i = 0; i < POOL_SIZE; i++) {
      pool[i] = new Cell();
    }
  }
  
  int size()
  {
    int i = 0;
    for (Cell node = this; node != null; node = node.next) {
      i++;
    }
    return i;
  }
  
  Cell last()
  {
    Cell node = this;
    while (node.next != null) {
      node = node.next;
    }
    return node;
  }
  
  /**
   * Appends node at the tail, so nodes attached one after another keep their order.
   */
  void attach(Cell node)
  {
    last().append(node);
  }
  
  void unlink()
  {
    if (prev != null) {
      prev.next = next;
    }
    if (next != null) {
      next.prev = prev;
    }
    next = null;
    prev = null;
  }
  
  protected void reportLeak()
  {
    System.out.println("Fatal Error: CEntity Finalize in GC()!");
  }
  
  void append(Cell node)
  {
    // Splices node in between this node and the old next. When this node is the tail, node keeps
    // its own next, so a whole chain can be appended.
    if (next != null)
    {
      next.prev = node;
      node.next = next;
    }
    next = node;
    node.prev = this;
  }
  
  void reset()
  {
    prev = null;
    next = null;
    flags = 0;
    key = 0;
    value = 0;
    extra = 0;
  }
  
  void clearLinks()
  {
    prev = null;
    next = null;
  }
  
  Cell nodeAt(int index)
  {
    if (index < 0) {
      return null;
    }
    Cell node = this;
    for (int i = 0; i < index; i++) {
      node = node.next;
    }
    return node;
  }
  
  int keyAt(int index)
  {
    Cell node = this;
    int count = size();
    // A negative index also ends at -1, because no j matches it.
    if (index >= count) {
      return -1;
    }
    if (node == null) {
      return -1;
    }
    for (int j = 0; j < count; j++)
    {
      if (j == index) {
        return node.key;
      }
      node = node.next;
    }
    return -1;
  }
  
  Cell findLastBelow(int limit)
  {
    Cell node = this;
    // Stops at the last node whose successor's key is at least limit, or at the tail. Keys 1,3,7
    // with limit 5 give node 3. This node itself is returned even when its own key is above limit.
    while ((node != null) && (node.next != null) && (node.next.key < limit)) {
      node = node.next;
    }
    return node;
  }
  
  Cell findByKey(int searchKey)
  {
    // Starts after this node, so the node it is called on is never matched.
    for (Cell node = next; node != null; node = node.next) {
      if (node.key == searchKey) {
        return node;
      }
    }
    return null;
  }
  
  Cell seekNode(int searchKey)
  {
    Cell node = this;
    if (key == searchKey) {
      return node;
    }
    if (key > searchKey) {
      return null;
    }
    while ((node.next != null) && (node.next.key <= searchKey)) {
      node = node.next;
    }
    return node;
  }
  
  void releaseChildren()
  {
    Cell node = next;
    while (node != null)
    {
      // Reading node.next after release works, because release leaves the links in place.
      node.release();
      node = node.next;
    }
  }
  
  /**
   * Returns every node after this one to the pool and leaves this node as an empty list head.
   */
  void clear()
  {
    releaseChildren();
    next = null;
  }
  
  void release()
  {
    poolTop += 1;
    pool[poolTop] = this;
  }
}
