/*
 * Runs the intro and ending sequences as update and render pairs that a caller polls each frame.
 * updateIntro advances a staged state machine: it loads the first images, then one image per call
 * plus a MIDI player, waits for the sound on/off choice, and finally animates three icons on
 * countdown timers. renderIntro draws whatever stage and subState that left. updateEnding and
 * renderEnding repeat the pattern with backStage for the closing screen. Both draw their soft-key
 * labels from one strip image selected through softKeyOffsets, and openLink makes its platform
 * request only after enableLink has set the static flag.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class SplashScreen {
  private int screenWidth, screenHeight; // Screen Dimensions
  private boolean offerLink;
  private Image softKeyImage;
  private Image backImage;
  /**
   * Strip row for the left and right key label; 0 hides that label.
   */
  private int[] softKeyOffsets = new int[2];
  public static boolean showMoreGames = true;
  private static boolean linkEnabled = false; // Whether the link should be opened
  private boolean dirty = false;
  private Image logoImage;
  private Image soundIcon;
  private Image[] images;
  private String[] imagePaths = {"/standard/cmcc.png", "/standard/sp.png", "/standard/cp.png", "/standard/bg.png",
      "/standard/des0.png", "/standard/des1.png", "/standard/roll0.png", "/standard/roll1.png", "/standard/roll2.png"};
  private int counter; // Image loading index, later a timer
  private Player bgmPlayer;
  private boolean playMusic; // Start the music once the intro animation begins
  private int subState; // State
  private int animPos; // Animate Position
  private boolean blink = false;
  private int[] delays = new int[3]; // Per-icon countdown timers
  /**
   * Image indices drawn for the three icons once each icon's timer drops to 200 or less.
   */
  private int[] drawOrder = {2, 0, 1};
  /**
   * Intro state: 0 loads the first images, 1 loads the rest, 2 waits for the sound choice, 3
   * animates.
   */
  private int stage = 0;
  private int backStage = 0; // Ending screen state

  public SplashScreen(int screenWidth, int screenHeight) {
    this.screenWidth = screenWidth;
    this.screenHeight = screenHeight;
    offerLink = true;
  }

  // Enables opening the link
  public static void enableLink() {
    SplashScreen.linkEnabled = true;
  }

  // Set Soft Key Offsets
  private void setOffsets(int left, int right) {
    this.softKeyOffsets[0] = left;
    this.softKeyOffsets[1] = right;
  }

  /**
   * Offset 0 puts the strip's top at the screen bottom, wholly outside the clip, which is how a
   * label is hidden. The left label is anchored to the left edge, the right label to the right
   * edge, and the full-screen clip is restored afterwards.
   */
  private void drawSoftKeys(Graphics g) {
    if (this.softKeyImage != null) {
      g.setClip(0, this.screenHeight - 17, this.screenWidth, 17);
      // The strip image holds rows 17 px tall. An offset n shows row n inside the clipped bottom
      // band.
      g.drawImage(this.softKeyImage, 0, this.screenHeight - this.softKeyOffsets[0] * 17, Graphics.TOP | Graphics.LEFT);
      g.drawImage(this.softKeyImage, this.screenWidth, this.screenHeight - this.softKeyOffsets[1] * 17, Graphics.TOP | Graphics.RIGHT);
      g.setClip(0, 0, this.screenWidth, this.screenHeight);
    }
  }

  // Update Splash
  public final int updateIntro(int keyPressed) {
    // Returns 1 when sound on is chosen, 2 for sound off, 3 once the intro has ended and freed its
    // resources, and 0 otherwise.
    switch (stage) {
      case 0: // Load First Graphics
        this.images = new Image[this.imagePaths.length];
        setOffsets(0, 0);
        try {
          this.softKeyImage = Image.createImage("/standard/soft.png");
          this.logoImage = Image.createImage("/standard/gamelogo.png");
          this.soundIcon = Image.createImage("/standard/sound.png");
          Image.createImage("/standard/star.png");
          this.images[0] = Image.createImage(this.imagePaths[0]);
        } catch (Exception ex) {
          ex.printStackTrace();
        }

        this.animPos = 0;
        this.subState = 0;
        this.delays[0] = 1500;
        this.delays[1] = 1000;
        this.delays[2] = 2000; // Timers
        // counter now indexes the next image to load, starting after image 0.
        this.counter = 1;
        this.stage = 1;
        break;
      case 1: // Add remainder images
        // Loads one image per call: with nine paths, images 1 to 8 take eight calls, and the ninth
        // call builds the MIDI player instead.
        if (this.counter < this.imagePaths.length) {
          try {
            this.images[this.counter] = Image.createImage(this.imagePaths[this.counter]);
          } catch (Exception ex) {
            ex.printStackTrace();
          }
        } else { // Load Other Resources
          try {
            this.bgmPlayer = Manager.createPlayer(Runtime.getRuntime().getClass()
                .getResourceAsStream("/standard/sound.mid"), "audio/midi");
          } catch (Exception ex) {
            ex.printStackTrace();
          }

          try {
            // If createPlayer failed, bgmPlayer is null and this call throws a
            // NullPointerException, which is caught here like the start below.
            this.bgmPlayer.realize();
          } catch (Exception ex) {
            ex.printStackTrace();
          }

          try {
            this.bgmPlayer.prefetch();
          } catch (Exception ex) {
            ex.printStackTrace();
          }

          // Set to 0 and incremented below to 1, which is the value the end timer in subState 2
          // starts from.
          this.counter = 0;
          this.stage = 2;
          setOffsets(1, 2);
        }

        this.counter++;
        break;
      case 2: // Waiting for keypress
        // Bit 32 or 16 chooses sound on and bit 64 sound off; either way bgmPlayer stays prepared,
        // and only playMusic decides whether it starts.
        if ((keyPressed & 32) != 0 || (keyPressed & 16) != 0) { // Sound on
          this.playMusic = true;
          this.stage = 3;
          setOffsets(0, 0);
          return 1;
        }

        if ((keyPressed & 64) != 0) { // Sound off
          this.playMusic = false;
          this.stage = 3;
          setOffsets(0, 0);
          return 2;
        }
        break;
      case 3: // Intro animation
        switch (this.subState) {
          case 0:
            // Two calls take animPos to 62 and then 124, past 100, ending the slide; the music
            // starts at that moment if it was chosen.
            this.animPos += 62;
            if (this.animPos > 100) {
              if (this.playMusic) {
                try {
                  this.bgmPlayer.start();
                } catch (Exception ex) {
                  ex.printStackTrace();
                }

                this.playMusic = false;
              }

              this.subState = 1;
            }
            break;
          case 1:
            int total = 0;

            // Each call takes 62 off every timer still above 0 and clamps it to 0 on the next call
            // once it reaches or passes 0. Starting from 2000, the last timer needs 34 calls, so
            // this phase lasts that long.
            for (int i = 0; i < 3; i++) {
              if (this.delays[i] > 0) {
                this.delays[i] -= 62;
              } else {
                this.delays[i] = 0;
              }

              total += this.delays[i];
            }

            // Toggles on every call, alternating the icon frames in renderIntro.
            this.blink = !this.blink;
            if (total == 0) {
              this.subState = 2;
            }
            break;
          case 2:
            // counter continues from 1, so 33 calls bring it to 2047 and end the intro.
            this.counter += 62;
            if (this.counter > 2000) {
              // Every image and the player are dropped and stage returns to 0 so their memory can
              // be reclaimed before returning 3.
              this.softKeyImage = null;
              this.logoImage = null;
              this.soundIcon = null;

              for (int i = 0; i < this.images.length; i++) {
                this.images[i] = null;
              }

              this.images = null;
              this.imagePaths = null;
              if (this.bgmPlayer != null) {
                this.bgmPlayer.close();
              }

              this.bgmPlayer = null;
              this.stage = 0;
              System.gc();
              return 3;
            }
        }
    }

    return 0;
  }

  // Renders the intro screens
  public final void renderIntro(Graphics g) {
    int drawX = this.screenWidth >> 1;
    int drawY = this.screenHeight >> 1;
    g.setColor(0);
    g.fillRect(0, 0, this.screenWidth, this.screenHeight);
    switch (stage) {
      // Stage 2 adds the sound icon just above the soft-key band and falls through to draw the
      // stage 1 logo and picture as well.
      case 2:
        g.drawImage(this.soundIcon, drawX, this.screenHeight - 17, Graphics.BOTTOM | Graphics.HCENTER);
      case 1: // Render Static Middle Screen
        g.drawImage(this.logoImage, drawX, drawY - 10, Graphics.BOTTOM | Graphics.HCENTER);
        g.drawImage(this.images[0], drawX, drawY, Graphics.TOP | Graphics.HCENTER);
        this.drawSoftKeys(g);
        break;
      case 3:
        // Stage 3 always draws the background image first; subState picks what goes on top.
        g.drawImage(this.images[3], drawX, drawY, Graphics.HCENTER | Graphics.VCENTER);
        switch (this.subState) {
          case 1:
          case 2:
            for (int i = 0; i < 3; i++) {
              // Frame depends on the remaining timer: above 800 the two frames alternate with
              // blink, from 201 to 800 one frame shows only on blink calls, and at 200 or less the
              // final image settles. Icons sit 52 px apart, at -52, 0 and 52 from the centre.
              if (this.delays[i] > 800) {
                if (this.blink) {
                  g.drawImage(this.images[6], drawX + 52 * (i - 1), drawY - 9, Graphics.HCENTER | Graphics.VCENTER);
                } else {
                  g.drawImage(this.images[7], drawX + 52 * (i - 1), drawY - 9, Graphics.HCENTER | Graphics.VCENTER);
                }
              } else if (this.delays[i] > 200) {
                if (this.blink) {
                  g.drawImage(this.images[8], drawX + 52 * (i - 1), drawY - 9, Graphics.HCENTER | Graphics.VCENTER);
                }
              } else {
                int bounce;
                // bounce is twice the number of whole 62-unit steps left, except at two steps: 150
                // gives -2, 100 gives 2, and 0 gives 0.
                if (this.delays[i] / 62 == 2) {
                  bounce = -2;
                } else {
                  bounce = this.delays[i] / 62 << 1;
                }

                g.drawImage(this.images[this.drawOrder[i]], drawX + 52 * (i - 1), drawY - 7 + bounce, Graphics.HCENTER | Graphics.VCENTER);
              }
            }

            this.drawSoftKeys(g);
            break;
          case 0:
            // steps is only 0 or 1 here, so the three images sit at the centre or 5 px lower.
            int steps = this.animPos / 62;
            g.drawImage(this.images[0], drawX - 52, drawY + steps * 5, Graphics.HCENTER | Graphics.VCENTER);
            g.drawImage(this.images[4], drawX, drawY + steps * 5, Graphics.HCENTER | Graphics.VCENTER);
            g.drawImage(this.images[5], this.screenWidth / 2 + 52, drawY + steps * 5, Graphics.HCENTER | Graphics.VCENTER);
            this.drawSoftKeys(g);
            break;
          default:
            this.drawSoftKeys(g);
        }
        break;
      default:
        this.drawSoftKeys(g);
    }
  }

  // Update Ending Screens
  public final int updateEnding(int keyPressed) {
    // Returns 1 for bit 32 while offerLink is set (also setting showMoreGames), 0 for bit 64, and
    // 2 while loading or waiting; both exits drop the images.
    switch (backStage) {
      case 0: // Load Icons
        try {
          this.softKeyImage = Image.createImage("/standard/soft.png");
          this.backImage = Image.createImage("/standard/last.png");
        } catch (IOException ex) {
          ex.printStackTrace();
        }

        this.backStage = 1;
        // Offset 0 hides the left label when no link is offered, leaving only the right one.
        if (this.offerLink) {
          this.setOffsets(3, 4);
        } else {
          this.setOffsets(0, 4);
        }
        break;
      case 1: // Wait for a key
        if (this.offerLink) {
          if ((keyPressed & 32) != 0) {
            SplashScreen.showMoreGames = true;
            this.softKeyImage = null;
            this.backImage = null;
            return 1;
          }

          if ((keyPressed & 64) != 0) {
            this.softKeyImage = null;
            this.backImage = null;
            return 0;
          }
        } else if ((keyPressed & 64) != 0) {
          this.softKeyImage = null;
          this.backImage = null;
          return 0;
        }
    }

    return 2;
  }

  // Render Ending Screens
  public final void renderEnding(Graphics g) {
    g.setColor(0);
    g.fillRect(0, 0, this.screenWidth, this.screenHeight);
    // Only black is drawn until updateEnding has loaded the image and reached stage 1, or after an
    // exit has dropped it.
    if (this.backImage != null) {
      switch (backStage) {
        case 1:
          g.drawImage(this.backImage, this.screenWidth >> 1, 0, Graphics.TOP | Graphics.HCENTER);
          this.drawSoftKeys(g);
      }
    }
  }

  // Opens the link if enabled
  public static void openLink(MIDlet midlet) {
    // The request is made only after enableLink; failures are printed, not rethrown.
    if (SplashScreen.linkEnabled) {
      try {
        midlet
            .platformRequest("http://games.example/go/link");
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }
}
