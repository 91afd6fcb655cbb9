/*
 * Starts the Neopong MIDlet in the headless emulator on a 240x320 screen and drives it through the
 * emulator's DisplayAccess as a user would, by pressing commands and keys. launch runs before
 * every test and fills the midlet, display and screen fields that all helpers read. startGame
 * stops the game loop, so each test advances the game one frame per paint call on an off-screen
 * Graphics and checks fields of PongCanvas and the music Player. Waits go through await, because
 * screen changes happen on emulator threads.
 */
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.*;

/** Runs the MIDlet in the headless emulator on a 240x320 screen, as a phone would host it. */
public class NeopongTest {
    /**
     * Titles are compared with equals, so the leading spaces must match the form title exactly.
     */
    private static final String MENU = "   Juego Clasico Neopong v1.0";
    private Neopong midlet;
    private DisplayAccess display;
    private Graphics screen;

    @Before
    public void launch() throws Exception {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--resizableDevice", "240", "320", "Neopong"});
        // The MIDlet starts asynchronously after Headless.main returns, so the fields can only be
        // read once it and its first screen are current.
        await(() -> MIDletBridge.getCurrentMIDlet() instanceof Neopong);
        midlet = (Neopong) MIDletBridge.getCurrentMIDlet();
        display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        await(() -> display.getCurrent() != null);
        // Off-screen target of the same size as the device, so paint can be called directly
        // without a real display.
        screen = Image.createImage(240, 320).getGraphics();
    }

    /**
     * Polls every 5 ms and fails with "timed out" once 5 seconds pass. A condition that is already
     * true returns at once without sleeping.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    private Command command(String label) throws Exception {
        // getCommands is not public on Displayable, so it is reached by reflection to list the
        // commands on the current screen.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object c : (Vector) commands.invoke(display.getCurrent())) {
            if (((Command) c).getLabel().equals(label)) {
                return (Command) c;
            }
        }
        // A label not on the screen gives null, which the menu and result tests check with
        // assertNotNull.
        return null;
    }

    private void press(String label) throws Exception {
        display.commandAction(command(label), display.getCurrent());
    }

    private Form awaitForm(String title) throws Exception {
        await(() -> display.getCurrent() instanceof Form && title.equals(display.getCurrent().getTitle()));
        return (Form) display.getCurrent();
    }

    /** Iniciar, then the game thread is stopped so that each test steps frames itself. */
    private PongCanvas startGame() throws Exception {
        press("Iniciar");
        await(() -> display.getCurrent() instanceof PongCanvas);
        PongCanvas game = (PongCanvas) display.getCurrent();
        // Clearing running ends the loop, and joining each thread seen inside PongCanvas.run, for
        // up to 1 s each, stops a later paint from racing the test's own frames.
        game.running = false;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement e : t.getStackTrace()) {
                if (e.toString().contains("PongCanvas.run")) {
                    t.join(1000);
                }
            }
        }
        return game;
    }

    private void awaitEnded() throws Exception {
        // The MIDlet has ended once the bridge no longer reports this instance as current.
        await(() -> MIDletBridge.getCurrentMIDlet() != midlet);
    }

    @Test
    public void menuShowsImageAndCommands() throws Exception {
        Form menu = awaitForm(MENU);
        assertEquals(1, menu.size());
        assertNotNull(((ImageItem) menu.get(0)).getImage());
        assertNotNull(command("Iniciar"));
        assertNotNull(command("Salir"));
    }

    @Test
    public void iniciarShowsGameSizedFromCanvasWithMusic() throws Exception {
        PongCanvas game = startGame();
        assertEquals(Player.STARTED, midlet.music.getState());
        game.init();
        // These expectations depend on the 240x320 size passed in launch. For example, 233 equals
        // 240 - 7 and 140 equals (320 - 40) / 2.
        assertEquals(240, game.screenWidth);
        assertEquals(320, game.screenHeight);
        assertEquals(7, game.paddleWidth);
        assertEquals(40, game.paddleHeight);
        assertEquals(8, game.ballWidth);
        assertEquals(13, game.ballHeight);
        assertEquals(10, game.paddleSpeed);
        assertEquals(5, game.ballDx);
        assertEquals(116, game.ballX);
        assertEquals(154, game.ballY);
        assertEquals(140, game.leftPaddleY);
        assertEquals(233, game.rightPaddleX);
    }

    @Test
    public void keysMoveLeftPaddleInsideScreen() throws Exception {
        final PongCanvas game = startGame();
        game.ballDx = game.ballDy = 0;
        game.leftPaddleY = 140;
        // The key goes through the emulator's event thread, so the flag is awaited before a frame
        // is painted. One frame moves the paddle by paddleSpeed, taking it from 140 to 130.
        display.keyPressed(game.getKeyCode(Canvas.UP));
        await(() -> game.upPressed);
        game.paint(screen);
        assertEquals(130, game.leftPaddleY);
        display.keyReleased(game.getKeyCode(Canvas.UP));
        await(() -> !game.upPressed);
        game.paint(screen);
        assertEquals(130, game.leftPaddleY);
        display.keyPressed(game.getKeyCode(Canvas.DOWN));
        await(() -> game.downPressed);
        for (int i = 0; i < 16; i++) {
            game.paint(screen);
        }
        // Sixteen steps of 10 from 130 would reach 290, so 280 (320 - 40) shows that the paddle is
        // held inside the bottom edge.
        assertEquals(280, game.leftPaddleY);
        game.downPressed = false;
        game.upPressed = true;
        for (int i = 0; i < 30; i++) {
            game.paint(screen);
        }
        // Thirty steps of 10 upward from 280 would go below zero, so 0 shows the top limit.
        assertEquals(0, game.leftPaddleY);
    }

    /** One game step with the ball put at (x, y) first. */
    private void frame(PongCanvas game, int x, int y) {
        game.ballX = x;
        game.ballY = y;
        game.paint(screen);
    }

    @Test
    public void rightPaddleFollowsBallInsideScreen() throws Exception {
        PongCanvas game = startGame();
        game.rightPaddleY = 100;
        // With the ball below it, the paddle steps 10 toward the ball (100 to 110). With the ball
        // above it, the paddle steps back up (110 to 100).
        frame(game, 120, 200);
        assertEquals(110, game.rightPaddleY);
        game.ballDy = -5;
        frame(game, 120, 50);
        assertEquals(100, game.rightPaddleY);
        game.rightPaddleY = 275;
        game.ballDy = 5;
        frame(game, 120, 300);
        // A step of 10 from 275 would give 285, so 280 is the bottom limit of 320 - 40.
        assertEquals(280, game.rightPaddleY);
    }

    @Test
    public void ballTurnsOnPaddlesAndEdgesAndScores() throws Exception {
        PongCanvas game = startGame();
        game.ballDx = -5;
        // Ball placements are relative to the paddle positions, so each frame is a paddle hit that
        // flips ballDx.
        frame(game, 10, game.leftPaddleY + 10);
        assertEquals(5, game.ballDx);
        frame(game, 230, game.rightPaddleY + 10);
        assertEquals(-5, game.ballDx);
        game.ballDy = -5;
        frame(game, 120, 2);
        assertEquals(5, game.ballDy);
        // A ball at the left edge gives the right player a point, and the ball returns to 116,154
        // with ballDx 5.
        frame(game, 2, 20);
        assertEquals(1, game.rightPaddleScore);
        assertEquals(116, game.ballX);
        assertEquals(154, game.ballY);
        assertEquals(5, game.ballDx);
        frame(game, 238, 300);
        assertEquals(1, game.leftPaddleScore);
    }

    @Test
    public void twoPointsShowResultAndStopMusic() throws Exception {
        PongCanvas game = startGame();
        // One more point brings this score to 2, which ends the game with the loss message, resets
        // the score to 0 and takes the music back to PREFETCHED.
        game.rightPaddleScore = 1;
        game.ballDx = -5;
        frame(game, 2, 20);
        Form result = awaitForm("            Resultado");
        assertEquals("¡¡¡LO SIENTO PERDISTE!!!", result.get(0).getLabel());
        assertNotNull(command("Volver"));
        assertNotNull(command("Salir"));
        assertEquals(0, game.rightPaddleScore);
        assertEquals(Player.PREFETCHED, midlet.music.getState());
        game.leftPaddleScore = 1;
        game.ballDx = 5;
        frame(game, 238, 300);
        await(() -> display.getCurrent() != result);
        assertEquals("¡¡¡FELICIDADES GANASTE!!!", ((Form) display.getCurrent()).get(0).getLabel());
        assertEquals(0, game.leftPaddleScore);
    }

    @Test
    public void volverShowsMenuAndIniciarStartsFreshGame() throws Exception {
        PongCanvas first = startGame();
        Player firstMusic = midlet.music;
        first.leftPaddleScore = 2;
        // A score already at 2 ends the game on the next frame even though no point is scored in
        // it.
        first.paint(screen);
        awaitForm("            Resultado");
        press("Volver");
        awaitForm(MENU);
        PongCanvas second = startGame();
        assertNotSame(first, second);
        assertEquals(0, second.rightPaddleScore + second.leftPaddleScore);
        assertEquals(Player.STARTED, midlet.music.getState());
        // The second game has a new Player while the first one stays PREFETCHED.
        assertEquals(Player.PREFETCHED, firstMusic.getState());
    }

    @Test
    public void salirAndFireEndMidlet() throws Exception {
        press("Salir");
        awaitEnded();
        // After Salir the MIDlet is gone, so launch is called again to reload it and refill the
        // fields before the next case.
        launch();
        PongCanvas game = startGame();
        game.rightPaddleScore = 2;
        game.paint(screen);
        awaitForm("            Resultado");
        press("Salir");
        awaitEnded();
        launch();
        game = startGame();
        // FIRE during play ends the MIDlet directly, without a result screen.
        display.keyPressed(game.getKeyCode(Canvas.FIRE));
        awaitEnded();
    }
}
