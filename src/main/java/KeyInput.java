/*
 * Turns canvas key and pointer events into bit masks. setKeyState, called on key and pointer
 * events, updates soft-key bits and game-key bits and queues every press. poll, called once per
 * tick, derives keysDown and keysPressed from them. reset starts a lockout in which both queries
 * return false until poll sees no key down.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.game.GameCanvas;

public final class KeyInput {
  private static GameCanvas canvas = null;
  
  static int keysDown = 0;
  private static int keysPrev = 0;
  static int keysPressed = 0;
  private static byte softKeyState = 0;
  private static boolean waitRelease = false;
  private static boolean enabled = true;
  private static byte pendingFlags = 0;
  private static byte lastRepeat = 0;
  static int softKeyBits = 0;
  public static int gameKeys = 0;
  /**
   * Every mask set by a press since the last poll, so a press shorter than a tick still appears in
   * keysPressed.
   */
  private static int queued = 0;
  private static byte resetRequested = 0;

  public KeyInput(GameCanvas canvas) {
    KeyInput.canvas = canvas;
  }

  /**
   * Tests the keys queued since the last poll, while isPressed below tests the current down mask;
   * both return false during a lockout.
   */
  static boolean isHeld(int keyCode) {
    if ((keyCode & keysPressed) != 0 && enabled) {
      return true;
    }
    return false;
  }

  static boolean isPressed(int keyCode) {
    if ((keyCode & keysDown) != 0 && enabled) {
      return true;
    }
    return false;
  }

  /**
   * -21 and -22 map to soft bits 0x20000 and 0x40000; game actions and number keys map to the game
   * bits 0x1000 through 0x10000.
   */
  static void setKeyState(int keyCode, boolean pressed) {
    if (keyCode == -21) {
      if (pressed) {
        softKeyBits |= 0x20000;
      } else {
        softKeyBits &= ~0x20000;
      }
    } else if (keyCode == -22) {
      if (pressed) {
        softKeyBits |= 0x40000;
      } else {
        softKeyBits &= ~0x40000;
      }
    }
    if (pressed) {
      switch (canvas.getGameAction(keyCode)) {
      case Canvas.UP:
      case Canvas.KEY_NUM2:
        gameKeys |= 0x1000;
        break;
      case Canvas.LEFT:
      case Canvas.KEY_NUM4:
        gameKeys |= 0x2000;
        break;
      case Canvas.RIGHT:
      case Canvas.KEY_NUM6:
        gameKeys |= 0x4000;
        break;
      case Canvas.DOWN:
      case Canvas.KEY_NUM8:
        gameKeys |= 0x8000;
        break;
      case Canvas.FIRE:
      case Canvas.KEY_NUM5:
        gameKeys |= 0x10000;
        break;
      }
      queued |= gameKeys | softKeyBits;
      return;
    }
    switch (canvas.getGameAction(keyCode)) {
    case Canvas.UP:
    case Canvas.KEY_NUM2:
      gameKeys &= ~0x1000;
      break;
    case Canvas.LEFT:
    case Canvas.KEY_NUM4:
      gameKeys &= ~0x2000;
      break;
    case Canvas.RIGHT:
    case Canvas.KEY_NUM6:
      gameKeys &= ~0x4000;
      break;
    case Canvas.DOWN:
    case Canvas.KEY_NUM8:
      gameKeys &= ~0x8000;
      break;
    case Canvas.FIRE:
    case Canvas.KEY_NUM5:
      gameKeys &= ~0x10000;
      break;
    }
  }

  static void poll() {
    keysPrev = keysDown;
    int keys;
    // Soft keys count only when no game key is down. A lone soft bit is cleared after being read,
    // so it acts for one tick; both soft bits together stay set.
    if ((keys = gameKeys) == 0) {
      keys |= softKeyBits;
    }
    if (softKeyBits == 131072 || softKeyBits == 262144) {
      softKeyBits = 0;
    }
    keysDown = keys;
    keysPressed = (keysPrev ^ keysDown) & keysDown;
    keysPressed = queued;
    queued = 0;
    enabled = true;
    // A pending reset is completed here: game keys drop, and the lockout lasts until a later poll
    // finds keysDown zero.
    if (resetRequested != 0) {
      gameKeys = 0;
      resetRequested = 0;
      waitRelease = true;
      enabled = false;
      clearKeys();
      return;
    }
    if (waitRelease) {
      enabled = false;
      if (keysDown == 0) {
        waitRelease = false;
        clearKeys();
      }
    }
  }
  
  private static void clearKeys(){
	  keysPressed=0;
	  keysPrev=0;
	  keysDown=0;
  }

  public static void reset() {
    enabled = false;
    clearKeys();
    resetRequested = 1;
    gameKeys = 0;
  }
}
