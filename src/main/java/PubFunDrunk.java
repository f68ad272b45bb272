/*
 * The MIDlet steps the app through its screens using one state field and a worker thread. The
 * constructor shows the animated loading canvas, sets state 10 and starts run, which builds the
 * splash and warning canvases. Each later step (warning dismissed, game start or restart,
 * challenge start) shows the loading canvas again, sets state and startInGame, and starts a new
 * thread whose run frees the other screens' resources, builds the next screen and makes it
 * current. commandAction handles the main menu, the instructions list and the instruction form,
 * and exiting goes through a timed splash screen.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/**
 * The same object is the Runnable for every worker thread and the CommandListener for every list
 * and form, so run and commandAction both work on these shared fields.
 */
public class PubFunDrunk extends MIDlet
implements Runnable, CommandListener{
    /**
     * Obtained once in the constructor and used for every screen change.
     */
    private Display display;

    // The loading screen - shows while game assets are loaded
    private AnimatedCanvas loadingScreen;

    // The warning screen
    private AnimatedCanvas warningScreen;

    // The splash screen
    private AnimatedCanvas splashScreen;

    // The game canvas - where the action takes place
    private BoardCanvas gameScreen;

    // App state
    private int state = 0;

    // Flag to check if we're going into the gamescreen
    private boolean startInGame = false;

    // Drunk challenge
    private DrunkWalkCanvas drunkGame = null;

    // Bungee challenge
    private BungeeJumpCanvas bungeeGame = null;

    // The main menu (a list)
    private List mainMenu = null;

    // The commands
    private Command selectCommand;
    /**
     * Compared by reference in commandAction, so each command must be the instance that was added
     * to the screen.
     */
    private Command exitCommand;

    // Are we displaying these
    private boolean selectCommandEnabled = false;
    /**
     * While both flags are false the menus get no Select or Exit command, and a choice arrives
     * only as List.SELECT_COMMAND from the implicit list.
     */
    private boolean exitCommandEnabled = false;

    // Challenges on/off
    private boolean challengesOn = true;

    /**
     * Built once, in the first state 0 pass, and reused afterwards.
     */
    private Alert aboutAlert;

    // Instructions menu
    private List instructionsMenu = null;

    // Instructions form (where we scroll through instructions);
    private Form instructionForm = null;

    // The back command (go back to where we came from without doing
    //anything else
    private Command backCommand;

    // Instructions, instructions titles
    private static final String[] instructionTitles =
    {
        "How To Play",
        "Drunk Challenge",
        "Bungee Challenge",
        "Further Options"
    };

    /**
     * Indexed in step with instructionTitles, because showInstruction uses one list index for both
     * arrays; the two must keep the same length and order.
     */
    private static final String[] instructionTexts =
    {
        "Pub Fun Drunk \u2013 The Ultimate Drinking Game\n\nEver get stuck trying to remember a decent drinking game when you're in the pub? The solution is at hand \u2013 Pub Fun Drunk.\n\nGet together a few mates, a lot of drinks and get plastered. The game couldn't be easier, take it in turns to take a spin on the board of debauchery and follow the instructions you're given, these are:\n\nHave a small beer \u2013 if you land on this you have to have a small beer, simple! Its up to you to decide how small a small beer is.\n\nHave a large beer \u2013 if you land on this you have to have a large beer, again, it's up to you to decide how large this is.\n\nHave a single shot \u2013 down a single shot of your choice\n\nHave a double shot \u2013 down a double shot of your choice\n\nPlay Drunk \u2013 play the drunkard game, how far you get determines how much you'll have to drink\n\nPlay Bungee \u2013 do a drunken bungee jump, the closer you get to the ground the less you have to drink\n\nAs there is a lot of drinking to be done quite quickly we advise you to get your drinks in before beginning the game to avoid unnecessary trips to the bar/refills.\n\nPlay keeps going for as long as you do, how long can you last?",
        "Can you get the drunk home from the pub without falling over? Steer him left and right with the joystick as he staggers along and try to balance him, be careful not to be too heavy handed with him or he'll stagger over to the other side. The further you get the less you have to drink at the end, you'll be told how much to drink once you've finished your game.",
        "The aim of the game is to get your bungee jumper as close to the ground as possible, for each jump you get a certain number of points which are stored on the jump high score board. First of all you set the height of the jump, the higher you go the more points you get as it is more difficult to accurately set the power of the jump. Next you decide how much beer the jumper is going to drink before the jump. The more booze he drink the heavier he will get and the faster the power bar will go up making it more difficult to accurately jump. The more alcohol you drink the more points the jump will be worth, each pint is a point multiplier.\n\nYou then need to set the length of the bungee rope, too much and he will hit the ground, and too little and the jump will be rubbish. As the jumper jumps you need to set the accuracy of the jump, this is on a power bar, and you need to get as close to the middle as possible, the further out you go the less accurate (and more fatal) the jump. The speed of this bar is affected by the height of the jump and the amount of booze the jumper has drunk.\n\nHow many points you get will determine how much you have to drink which will be displayed at the end of your game.",
        "Before the game begins you have the option to turn off the challenges from the main menu, which means you won't be playing Drunk or Bungee during the game."
    };

    // The timed splash screen shown when exiting
    public SplashCanvas timedScreen;

    // Sound on
    public boolean soundOn = true;

    public PubFunDrunk(){
        display = Display.getDisplay(this);

        // Create loading screen
        loadingScreen = new AnimatedCanvas
        (
            "/loading.png",
            33,
            6,
            0, // Black background
            2  // Two rows
        );

        // A 33 px wide sheet of 6 frames in 2 rows gives 3 frames per row, and the canvas waits 70
        // between frames.
        loadingScreen.setFullScreenMode(true);
        loadingScreen.frameDelay = 70;
        loadingScreen.startAnimation();

        display.setCurrent(loadingScreen);
        // The state is set before the thread starts because run reads it to pick its branch; 10
        // selects the splash and warning setup.
        state = 10;
        new Thread(this).start();

    }

    /**
     * Picks one branch by state and returns after making the new screen current. Any exception is
     * swallowed, so a failed step leaves the loading canvas on screen.
     */
    public void run(){
        try{
            // Initialise splash and warning screen
            if(state == 10){
                // Both canvases are single-frame images on a black background, and setting owner
                // makes a key release or pointer press call onCanvasDismissed.
                warningScreen = new AnimatedCanvas("/warning.png", 0);
                warningScreen.setFullScreenMode(true);
                warningScreen.owner = this;
                splashScreen = new AnimatedCanvas("/splash.png", 0);
                splashScreen.setFullScreenMode(true);
                splashScreen.owner = this;
                // The splash comes first, and dismissing it moves on to the warning screen.
                display.setCurrent(splashScreen);
                return;
            }

            // Initialise and load menus and game
            if(state == 0){
                
                //Destroy loaded canvases

                if(warningScreen != null){
                    // Each canvas that might hold images is released before the menus and board
                    // are built, so less memory is in use while they load.
                    warningScreen.releaseImage();
                }

                if(drunkGame != null){
                    drunkGame.dispose();
                }

                if(bungeeGame != null){
                    bungeeGame.releaseImages();
                }

                if(splashScreen != null){
                    splashScreen.releaseImage();
                }

                // Clearing the references lets System.gc reclaim the canvases and makes later
                // passes skip the release calls.
                bungeeGame = null;
                drunkGame = null;
                splashScreen = null;


                //Call the garbage collector to free some memory
                System.gc();

                // Create menus
                if(mainMenu == null){
                    // Guarded by mainMenu being null, so the menus, commands and alert are built
                    // once; a restart reuses them.
                    selectCommand = new Command("Select", Command.SCREEN, 0);
                    exitCommand = new Command("Exit", Command.EXIT, 0);

                    // In an implicit list, picking an item sends List.SELECT_COMMAND to
                    // commandAction. The item order matches switch cases 0 to 5 there, and the
                    // labels at 1 and 2 are replaced when toggled.
                    mainMenu = new List("PubFun Drunk", List.IMPLICIT);
                    mainMenu.append("Start Game", null);
                    mainMenu.append("Challenges: On", null);
                    mainMenu.append("Sound: On", null);
                    mainMenu.append("Instructions", null);
                    mainMenu.append("About", null);
                    mainMenu.append("Exit", null);


                    if(selectCommandEnabled){
                        mainMenu.addCommand(selectCommand);
                    }

                    if(exitCommandEnabled){
                        mainMenu.addCommand(exitCommand);
                    }
                    mainMenu.setCommandListener(this);

                    // One back command is shared by the instructions list and every instruction
                    // form; commandAction tells them apart by the displayable.
                    backCommand = new Command
                    (
                        "Back",
                        Command.BACK,
                        0
                    );

                    instructionsMenu = new List
                    (
                        "Instructions",
                        List.IMPLICIT
                    );

                    // Item i of this list maps to instructionTexts[i] through showInstruction.
                    for(int i = 0;i < instructionTitles.length;i++){
                        instructionsMenu.append(instructionTitles[i], null);
                    }

                    if(selectCommandEnabled){
                        instructionsMenu.addCommand(selectCommand);
                    }

                    instructionsMenu.addCommand(backCommand);
                    instructionsMenu.setCommandListener(this);

                    // gameScreen is not created until after this block, so on the first pass the
                    // text is wrapped to the loading canvas's width.
                    String alertText = TextWrapper.wrapText
                    (
                        "This game is brought to you by Fictional Games Ltd.\n\nFor more information visit www.fictional-games.example or contact us on mobile@fictional-games.example\n\nFictional Games Ltd encourages responsible drinking, you should never drink and drive, operate machinery whilst drunk or binge drink. Drinking responsibly can be enjoyable and is compatible with a healthy lifestyle, know your limits.",
                        loadingScreen.getWidth()
                    );

                    aboutAlert = new Alert
                    (
                        "About",
                        alertText,
                        null,
                        AlertType.INFO
                    );

                    // The alert stays until the user dismisses it; the display then returns to the
                    // screen that was current before, the main menu.
                    aboutAlert.setTimeout(Alert.FOREVER);

                }

                //Create the board canvas (actual game)
                gameScreen = new BoardCanvas(this);
                // Go straight to the game when restarting, otherwise show the main menu
                if(startInGame){
                    // startInGame is true only when set by startGame or restartGame; after the
                    // warning screen it is false and the menu is shown.
                    display.setCurrent(gameScreen);
                }
                else{
                    display.setCurrent(mainMenu);
                }
                return;
            }

            // Start drunk challenge
            if(state == 1){

                // Destroy game screens
                if(gameScreen != null){
                    // Before the drunk challenge is built, the board and any bungee canvas release
                    // their resources so both are not in memory at once.
                    gameScreen.release();
                }
                if(bungeeGame != null){
                    bungeeGame.releaseImages();
                }

                bungeeGame = null;
                gameScreen = null;

                // Clean up unused objects
                System.gc();

                // Create and show the drunk challenge
                drunkGame = new DrunkWalkCanvas(this);
                // The canvas is made current before start is called.
                display.setCurrent(drunkGame);
                drunkGame.start();

                return;
            }

            // Start bungee challenge
            if(state == 2){
                // Destroy game screens
                if(gameScreen != null){
                    // Mirrors state 1: the board and the drunk canvas are freed before the bungee
                    // canvas is sized from the loading canvas.
                    gameScreen.release();
                }
                if(drunkGame != null){
                    drunkGame.dispose();
                }
                gameScreen = null;
                drunkGame = null;
                System.gc();

                bungeeGame = new BungeeJumpCanvas
                (
                    this,
                    loadingScreen.getWidth(),
                    loadingScreen.getHeight()
                );

                bungeeGame.restart();
                display.setCurrent(bungeeGame);
            }
        }
        catch(Exception e){

        }
    }

    /**
     * An exit command reaches the showTimedScreen call first. Because it is neither a select nor a
     * back command, none of the later branches match it.
     */
    public void commandAction(Command c, Displayable d){
        // Exit via the timed screen
        if(c == exitCommand){
            showTimedScreen();
        }

        // Main Menu
        if(d == mainMenu){

            // Main menu
            if(c == List.SELECT_COMMAND || c == selectCommand){
                int index = mainMenu.getSelectedIndex();
                switch (index){
                    // Start game
                    case 0:
                        // The board is reset with the current challenge setting each time a game
                        // starts from the menu.
                        gameScreen.reset(challengesOn);
                        display.setCurrent(gameScreen);
                        break;

                    // Challenges on or off
                    case 1:
                        // The label and the flag are flipped together, so the menu text always
                        // shows the current setting.
                        if(challengesOn){
                            mainMenu.set(1, "Challenges: Off", null);
                            challengesOn = false;
                        }
                        else{
                            mainMenu.set(1, "Challenges: On", null);
                            challengesOn = true;
                        }
                        break;

                    case 2:
                        // Toggled the same way as challengesOn, using list item 2.
                        if(soundOn){
                            mainMenu.set(2, "Sound: Off", null);
                            soundOn = false;
                        }
                        else{
                            mainMenu.set(2, "Sound: On", null);
                            soundOn = true;
                        }
                        break;

                    // Instructions
                    case 3:
                        display.setCurrent(instructionsMenu);
                        break;

                    // About
                    case 4:
                        display.setCurrent(aboutAlert);
                        break;



                    // Exit
                    case 5:
                        // The last case, so no break is needed.
                        showTimedScreen();
                }
            }
        }
        else if(d == instructionsMenu){
            if(c == List.SELECT_COMMAND || c == selectCommand){
                int index = instructionsMenu.getSelectedIndex();
                // The selected index goes straight to showInstruction, which uses it in both
                // instruction arrays.
                showInstruction(index);
            }
            else if(c == backCommand){
                display.setCurrent(mainMenu);
            }
        }
        else if(d == instructionForm){
            // Back from a form returns to the instructions list, and back from that list returns
            // to the main menu.
            if(c == backCommand){
                display.setCurrent(instructionsMenu);
            }
        }
    }

    /**
     * The lifecycle methods are empty because all setup runs from the constructor and the worker
     * threads.
     */
    public void startApp(){
    }

    public void destroyApp(boolean unconditional){
    }

    public void pauseApp(){
    }

    /**
     * Builds a new form on each call, replacing the previous one. It wraps the text to
     * gameScreen's width, so gameScreen must already exist; it does once a state 0 pass has shown
     * the menu.
     */
    public final void showInstruction(int index){
        instructionForm = new Form(instructionTitles[index]);
        instructionForm.addCommand(backCommand);
        instructionForm.append
        (
            TextWrapper.wrapText
            (
                instructionTexts[index],
                gameScreen.getWidth()
            )
        );
        instructionForm.setCommandListener(this);
        display.setCurrent(instructionForm);
    }

    /**
     * Sized from gameScreen, so it needs a state 0 pass to have created the board first.
     */
    public final void showTimedScreen(){
        timedScreen = new SplashCanvas
        (
            this,
            5000,
            gameScreen.getWidth(),
            gameScreen.getHeight()
        );

        timedScreen.loadImages();
        display.setCurrent(timedScreen);
    }

    public final void exitApp(){
        // destroyApp runs before notifyDestroyed, which tells the platform that the MIDlet has
        // finished.
        destroyApp(false);
        notifyDestroyed();
    }

    /**
     * Index 4 leads to the bungee challenge (state 2) and index 9 to the drunk challenge (state
     * 1). Any other index does nothing, and the current screen stays.
     */
    public final void startChallenge(int index){
        if(index == 4){
            display.setCurrent(loadingScreen);
            state = 2;
            new Thread(this).start();
        }
        else if(index == 9){
            display.setCurrent(loadingScreen);
            state = 1;
            new Thread(this).start();
        }
    }

    public final void showMainMenu(){
        display.setCurrent(mainMenu);
    }

    /**
     * Shares restartGame's steps: state 0 with startInGame true builds a fresh board and shows it
     * at once, skipping the menu.
     */
    public final void startGame(){
        display.setCurrent(loadingScreen);
        state = 0;
        startInGame = true;
        new Thread(this).start();
    }

    public final void restartGame(){
        display.setCurrent(loadingScreen);
        state = 0;
        startInGame = true;
        new Thread(this).start();
    }

    /**
     * Dismissing the splash shows the warning screen. Dismissing the warning shows the loading
     * canvas and runs state 0 with startInGame false, which ends on the main menu. Any other
     * canvas is ignored.
     */
    public final void onCanvasDismissed(Canvas c){

        if(c == splashScreen){
            display.setCurrent(warningScreen);
        }
        else if(c == warningScreen){
            display.setCurrent(loadingScreen);
            state = 0;
            startInGame = false;
            new Thread(this).start();
        }
    }
}
