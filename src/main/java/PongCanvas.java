/*
 * Runs one game of Pong on a full-screen canvas. A thread started by the MIDlet repaints every
 * frameDelay milliseconds, and paint both advances the game by one step and draws it. Each step
 * moves the ball, bounces it off the paddles and the top and bottom edges, and scores it when it
 * crosses a side edge. It also steers the right paddle toward the ball and moves the left paddle
 * from flags set by keyPressed and keyReleased. When either score reaches 2, paint shows a result
 * form, stops the music and clears running, which ends the loop; that form's commands return to
 * the menu or exit.
 */
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class PongCanvas extends Canvas implements Runnable , CommandListener{
    
    int screenWidth;
    int screenHeight;

    int leftPaddleX;
    int leftPaddleY;
    int rightPaddleX;
    int rightPaddleY;
    int paddleWidth;
    int paddleHeight;
    int paddleSpeed;

    int ballX;
    int ballY;
    int ballWidth;
    int ballHeight;
    int ballDx;
    int ballDy;

    int leftPaddleScore;
    int rightPaddleScore;
    /**
     * Sleep between frames in milliseconds, so there are at most about 50 steps per second; each
     * step moves the ball by ballDx and ballDy.
     */
    private long frameDelay = 20;

    boolean running;
    boolean gameOver;
    boolean upPressed;
    boolean downPressed;
    boolean paused;
	boolean started;

    private Neopong midlet;
    private Form resultForm;
    private Display display;
    private Command backCommand;
    private Command exitCommand;
    private Image backgroundImage;

    public PongCanvas(Neopong midlet) {
    	
        // Set before init reads the canvas size, so the sizes it computes cover the whole display.
        setFullScreenMode(true);
        this.midlet = midlet;
    }

    // Sizes paddles and ball relative to the screen and resets the game state
    void init() {
        // For a 240 by 320 screen: paddles are 7 by 40, the ball is 8 by 13, paddleSpeed is 10 and
        // the ball speed is 5 on each axis. The ball starts at 116,154, both paddles start at y
        // 140, and the right paddle sits at x 233. Below 64 pixels of height paddleSpeed is under
        // 2, so the ball speed rounds to 0.
        screenWidth = getWidth();
        screenHeight = getHeight();
        paddleWidth = screenWidth / 32;
        paddleHeight = screenHeight / 8;
        ballWidth = screenWidth / 28;
        ballHeight = screenHeight / 24;
        ballX = screenWidth / 2 - ballWidth / 2;
        ballY = screenHeight / 2 - ballHeight / 2;
        paddleSpeed = screenHeight / 32;
        ballDx = ballDy = paddleSpeed / 2;
        rightPaddleScore = 0;
        leftPaddleScore = 0;
        leftPaddleY = rightPaddleY = screenHeight / 2 - paddleHeight / 2;
        leftPaddleX = 0;
        rightPaddleX = screenWidth - paddleWidth;
        running = true;
        gameOver = false;
        started = false;
        paused = false;
        downPressed = false;
        upPressed = false;
    }
    
    public final void run() {
    	while (running) {
    		repaint();
    		// serviceRepaints blocks until paint has run, so each pass of the loop is exactly one
    		// game step; the loop stops after the frame in which running is cleared.
    		serviceRepaints();
    		Thread.yield();
    		try {
    			Thread.sleep(frameDelay);
    		} catch (InterruptedException ex) {
    			ex.printStackTrace();
    		}
        }
    }

    protected final void keyPressed(int keyCode) {
        // Only UP and DOWN change state here, as flags held until the key is released; FIRE ends
        // the whole MIDlet.
        switch (getGameAction(keyCode)) {
        case UP:
            upPressed = true;
            break;
        case DOWN:
            downPressed = true;
            break;
        case FIRE:
            midlet.salirDelJuego();
            break;
        case GAME_A:
        	
            break;
        case GAME_B:

            break;
        case LEFT:
        	
            break;
        case RIGHT:
        	
            break;
        }
    }

    protected final void keyReleased(int keyCode) {
        switch (getGameAction(keyCode)) {
        case UP:
            upPressed = false;
            break;
        case DOWN:
            downPressed = false;
            break;
        case FIRE:
        	// FIRE exits on release as well as on press.
        	midlet.salirDelJuego();
            break;
        case GAME_A:
        	
            break;
        case GAME_B:
        	
            break;
        case LEFT:

            break;
        case RIGHT:

            break;
        }
    }
 
    public final void paint(Graphics g) {
        g.setColor(0x000000); 
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0x0000FF);
            
        ballX += ballDx;
        ballY += ballDy;

        // Only the ball's top-left corner is tested, inclusively, against the paddle's rectangle;
        // a hit reverses the horizontal direction only.
        if (ballY >= leftPaddleY && ballY <= leftPaddleY + paddleHeight
                && ballX >= leftPaddleX && ballX <= leftPaddleX + paddleWidth) {
            ballDx = -ballDx;
        }
        if (ballY >= rightPaddleY && ballY <= rightPaddleY + paddleHeight
                && ballX >= rightPaddleX
                && ballX <= rightPaddleX + paddleWidth) {
            ballDx = -ballDx;
                
        }                
        // Past the left edge the right paddle scores, past the right edge the left paddle. The ball
        // re-centres and both directions flip, so it serves away from the edge it crossed.
        if (ballX < 0 || ballX > screenWidth) {
            if (ballX < 0) {
                rightPaddleScore++;
            } else if (ballX > screenWidth) {
                leftPaddleScore++;
            }
            ballX = (screenWidth / 2) - ballWidth / 2;
            ballY = (screenHeight / 2) - ballHeight / 2;
            ballDx = -ballDx;
            ballDy = -ballDy;
        }
        
        // The ball turns only after its top-left corner has left the screen.
        if (ballY < 0 || ballY > screenHeight) {
            ballDy = -ballDy;
        }

        // The right paddle moves down only while ballDy is positive and up only while it is
        // negative. For example, with the paddle top at 100, ballY 130 and ballHeight 12, 100 <
        // 124, so it steps down by paddleSpeed if the ball is falling and otherwise stays put.
        if (rightPaddleY < (ballY - ballHeight / 2)) {
            if (ballDy > 0) {
                rightPaddleY += paddleSpeed;
            }
        } else if (rightPaddleY > ballY) {
            if (ballDy < 0) {
                rightPaddleY -= paddleSpeed;
            }
        }
        if (rightPaddleY + paddleHeight > screenHeight) {
            rightPaddleY = screenHeight - paddleHeight;
        }
        if (rightPaddleY < 0) {
            rightPaddleY = 0;
        }
        // Each frame, a held key moves the left paddle by paddleSpeed, clamped to the screen.
        if (upPressed) {
            leftPaddleY -= paddleSpeed;
            if (leftPaddleY < 0) {
                leftPaddleY = 0;
            }
        }
        if (downPressed) {
            leftPaddleY += paddleSpeed;
            if (leftPaddleY + paddleHeight>screenHeight) {
                leftPaddleY = screenHeight - paddleHeight;
                    
            }
        }

        try {
        	
        	// A new result form, its commands and its image are built on every frame, so
        	// backCommand and exitCommand always match the form last built, which is what
        	// commandAction compares against.
        	resultForm = new Form("            Resultado");
        	backCommand = new Command("Volver", Command.BACK,2);
        	exitCommand = new Command("Salir", Command.EXIT,7);
        	Command stopCommand = new Command("Detener", Command.STOP, 6);
        	resultForm.addCommand(backCommand);
        	resultForm.setCommandListener(this);
        	resultForm.addCommand(exitCommand);
        	resultForm.setCommandListener(this);  
        	backgroundImage = Image.createImage("fondo.png");
        } catch (IOException e) {
        	// If fondo.png fails to load, the error text goes into the form and backgroundImage
        	// keeps its earlier value.
        	resultForm.append(e.getMessage());
        }
        
        
        // Reaching 2 shows the result form, zeroes both counters and ends the game loop.
        if (this.rightPaddleScore == 2) {
        	ImageItem imageItem = new ImageItem("¡¡¡LO SIENTO PERDISTE!!!", backgroundImage, ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_VCENTER | ImageItem.LAYOUT_DEFAULT, "");
        	resultForm.append(imageItem);
        	// display is first set here; playClick and stopMusic show their alerts on it, and both
        	// run only at or after this point.
        	display = Display.getDisplay(midlet);
        	display.setCurrent(resultForm);
        	stopMusic();
        	// Clearing running ends run after this paint returns; the current frame is still drawn
        	// below.
        	running = false;
            this.rightPaddleScore = 0;
            this.leftPaddleScore = 0;
        }        
        else if (this.leftPaddleScore == 2) {
        	ImageItem imageItem = new ImageItem("¡¡¡FELICIDADES GANASTE!!!", backgroundImage, ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_VCENTER | ImageItem.LAYOUT_DEFAULT, "");
        	resultForm.append(imageItem);
        	display = Display.getDisplay(midlet);
        	display.setCurrent(resultForm);
        	stopMusic();
        	running = false;
            this.rightPaddleScore = 0;
            this.leftPaddleScore = 0;
        }
        

        g.fillRect(leftPaddleX, leftPaddleY, paddleWidth, paddleHeight);
        g.fillRect(rightPaddleX, rightPaddleY, paddleWidth, paddleHeight);
        g.fillRect(ballX, ballY, ballWidth, ballHeight);
        g.setColor(0xFFFFFF);  
        

        Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD,Font.SIZE_SMALL);

        g.setFont(font);
        // BOTTOM anchoring at y 20 puts the text above that line. Each paddle's points are drawn on
        // its own side.
        g.drawString("Puntos\n"+ leftPaddleScore, 25, 20, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString("Puntos\n"+ rightPaddleScore, screenWidth-25, 20, Graphics.BOTTOM |Graphics.RIGHT);
    }

	/**
	 * Back stops the music and calls startApp, which shows the menu form again; starting from
	 * there builds a new canvas.
	 */
	public final void commandAction(Command command, Displayable screen) {
		if (command == backCommand) {
		    playClick();
			stopMusic();
			midlet.startApp();
		}
		if (command == exitCommand) {
		    playClick();
			stopMusic();
			midlet.salirDelJuego();
		}
	}
	 
	private void playClick(){
	    try {
	        Player sound = Manager.createPlayer(getClass().getResourceAsStream("click.wav"), "audio/x-wav");
	        sound.prefetch();
	        // The MIDlet listens, so its playerUpdate closes this player when the click ends.
	        sound.addPlayerListener(midlet);
	        sound.start();
	    } catch (Exception e) {
	        Alert alert = new Alert("Error", "No se pudo reproducir el sonido." + e.toString(), null, AlertType.ERROR);
	        alert.setTimeout(Alert.FOREVER);
	        display.setCurrent(alert);
	    }
	 }
		
	private void stopMusic() {
	    try {
	        // If no music was started, music is null and the resulting exception shows the alert;
	        // stopping a player that is already stopped changes nothing, so the second call from a
	        // command has no effect.
	        midlet.music.stop();
	    } catch (Exception e) {
	        Alert alert = new Alert("Error", "No se pudo detener la musica." + e.toString(), null, AlertType.ERROR);
	        alert.setTimeout(Alert.FOREVER);
	        display.setCurrent(alert);
	    }
	}
	
}
