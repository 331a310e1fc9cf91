/**
 * Runs a tree of pooled commands, each a small state machine. State 0 waits, state 1 starts the
 * command through a GameScreen handler chosen by kind, state 2 advances it on each update, and
 * state 3 marks it finished. update is called on the root and recurses into every child, and it
 * returns true only when the command and all its descendants are finished. release returns a
 * command together with its whole subtree to a stack of 32. Since release leaves the state fields
 * as they are, setup resets them after acquire.
 */
public class Command implements Listener {
   static final int POOL_SIZE = 32;
   private static Command[] pool = null;
   static int poolTop = 0;
   int id;
   Command parent;
   Command[] children = new Command[8];
   int childCount = 0;
   int kind;
   int mode;
   int state;
   int waitCounter = 0;
   int phase;
   int ticks;
   static boolean stopped;
   static int counter;
   int size;
   int[] params = new int[6];
   int paramCount;
   int actorIndex;
   int actionKind;
   int[] data;

   private Command() {
   }

   private void advance() {
      switch(this.kind) {
      case 0:
         // Kinds 0 and 8 finish on their first advance, one update after dispatch.
         this.state = 3;
         break;
      case 1:
         // Kind 1 needs at least two children. Once every child has finished, children[1] is set
         // waiting so it dispatches again, and the command finishes when all children have
         // finished a second time.
         switch(this.phase) {
         case 0:
            if (this.childrenFinished()) {
               Command second = this.children[1];
               second.setWaiting();
               this.phase = 1;
            }

            // These branches return early, so each one increments ticks itself, keeping it at one
            // increment per call.
            ++this.ticks;
            return;
         case 1:
            if (this.childrenFinished()) {
               this.state = 3;
            }

            ++this.ticks;
            return;
         default:
            ++this.ticks;
            return;
         }
      case 2:
         GameScreen.runScript(this);
         break;
      case 3:
         GameScreen.waitIfDone(this);
         break;
      case 4:
         GameScreen.waitForUnits(this);
         break;
      case 5:
         GameScreen.advanceHit(this);
         break;
      case 6:
         GameScreen.finishCommand(this);
         break;
      case 7:
         GameScreen.checkReady(this);
         break;
      case 8:
         this.state = 3;
         break;
      case 9:
         GameScreen.runChainedCommand(this);
         break;
      case 10:
         GameScreen.waitForUnits(this);
         break;
      case 11:
         GameScreen.advanceBattleDialogue(this);
         break;
      case 12:
         GameScreen.flashCommand(this);
         break;
      case 13:
         GameScreen.updateBattle(GameScreen.graphics, this);
      }

      ++this.ticks;
   }

   static Command acquire() {
      Command command = pool[poolTop];
      --poolTop;
      stopped = false;
      return command;
   }

   private void onIdle() {
      switch(this.mode) {
      case 0:
         // Mode 0 goes straight on to dispatch. Other modes stay in state 0 until setWaiting or
         // outside code changes the state.
         this.state = 1;
      default:
      }
   }

   private void dispatch() {
      // The state is set before the handler runs, so any state the handler assigns is the one that
      // is kept.
      this.state = 2;
      switch(this.kind) {
      case 0:
         GameScreen.dispatchAction(this);
         break;
      case 1:
         GameScreen.applyActionCommand(this);
         break;
      case 2:
         GameScreen.splitCommand(this);
         break;
      case 3:
         GameScreen.startBattlerAction(this);
         break;
      case 4:
         GameScreen.setActionAnimation(this);
         break;
      case 5:
         GameScreen.startHit(this);
         break;
      case 6:
         GameScreen.showDamagePopups(this);
         break;
      case 7:
         GameScreen.setIconAnimations(this);
         break;
      case 8:
         GameScreen.settleBattler(this);
         break;
      case 9:
         GameScreen.spawnUnit(this);
         break;
      case 10:
         GameScreen.restoreHero(this);
         break;
      case 11:
         GameScreen.openBattleDialogue(this);
         break;
      case 12:
         GameScreen.startFlash(this);
         break;
      case 13:
         GameScreen.openDialog(this);
      }

   }

   static void initPool() {
      if (pool == null) {
         pool = new Command[POOL_SIZE];
         poolTop = POOL_SIZE - 1;

         for(int i = 0; i < POOL_SIZE; ++i) {
            pool[i] = new Command();
         }

      }
   }

   void setup(int kind, int mode) {
      this.kind = kind;
      this.mode = mode;
      this.state = 0;
      this.waitCounter = 0;
      this.ticks = 0;
      this.phase = 0;
   }

   protected void reportLeak() {
      System.out.println("Fatal Error: CParallel Finalize in GC()!");
      this.release();
   }

   void pushParam(int param) {
      // Holds at most six parameters; a seventh push throws ArrayIndexOutOfBoundsException.
      this.params[this.paramCount] = param;
      ++this.paramCount;
   }

   void clearLinks() {
      this.childCount = 0;
      this.paramCount = 0;
      this.parent = null;
      this.data = null;
   }

   void allocData() {
      this.data = new int[47];
   }

   void setWaiting() {
      this.state = 1;
      this.ticks = 0;
   }

   Command root() {
      Command node = this;
      if (this.childCount > 0) {
         // Follows the first child down to a command that has no children, and returns this
         // command when it has none.
         for(node = this.children[0]; node.childCount > 0; node = node.children[0]) {
            ;
         }
      }

      return node;
   }

   boolean childrenFinished() {
      boolean finished = false;
      int i = 0;

      while(i < this.childCount) {
         if (this.children[i].state != 3) {
            break;
         }

         ++i;
      }

      // With no children the loop ends at once and the result is true.
      if (i == this.childCount) {
         finished = true;
      }

      return finished;
   }

   boolean update() {
      boolean finished = false;
      switch(this.state) {
      case 0:
         this.onIdle();
         break;
      case 1:
         // This state only dispatches. Advancing starts on the next update, because dispatch set
         // state 2.
         this.dispatch();
      default:
         break;
      case 2:
         this.advance();
         break;
      case 3:
         finished = true;
      }

      for(int i = 0; i < this.childCount; ++i) {
         // &= evaluates its right side every time, so every child is updated even when this
         // command or a sibling is unfinished.
         finished &= this.children[i].update();
      }

      if (!finished) {
         stopped = false;
      }

      return finished;
   }

   void init(int actorIndex, int actionKind, int size, int firstParam, int paramCount) {
      this.actorIndex = actorIndex;
      this.actionKind = actionKind;
      this.size = size;
      this.params[0] = firstParam;
      this.paramCount = paramCount;
   }

   void release() {
      for(int i = 0; i < this.childCount; ++i) {
         // Subtrees go back to the pool first, and their slots are cleared.
         this.children[i].release();
         this.children[i] = null;
      }

      this.clearLinks();
      ++poolTop;
      pool[poolTop] = this;
   }

   void addChild(Command child) {
      child.parent = this;
      // Holds at most eight children; a ninth throws ArrayIndexOutOfBoundsException.
      this.children[this.childCount] = child;
      ++this.childCount;
   }
}
