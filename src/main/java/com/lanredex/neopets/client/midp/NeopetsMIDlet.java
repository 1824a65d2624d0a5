package com.lanredex.neopets.client.midp;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.LevelCanvas;
import unnamed.CodeGenerator;
import unnamed.BitmapTextBox;

public class NeopetsMIDlet extends MIDlet implements CommandListener{
	// Pet names
	public static final String[] petNames = { "Rengar", "Turcha", "Xarthron", "Sinsi", "Melvin", "Rivas" };
	
	// Pet names with their species, separated by '~'
	public static final String[] petSpeciesInfo = { "Rengar~the Lupe ", "Turcha~the Shoyru ", "Xarthron~the Grundo ", "Sinsi~the Ixi ", "Melvin~the Quiggle", "Rivas~the Yurble " };
	
	// Scores for ranked mode
	public short[] scores;

	// The current username
	public String username;
	
	// The current level
	public byte level;
	
	// The current stage
	public byte stage;
	
	// If sound is enabled
	public boolean soundEnabled = true;

	// if vibration is enabled
	public boolean vibrationEnabled = true;

	// The generated code
	public String generatedCode = "BOGUSCODE";
	
	
	// The index of the current sound
	public int currentSoundIndex = 0;
	public boolean soundLooping = true;
	
	// Placeholders
	private String firstNamePlaceholder = "RANDOMCHAR1";
	private String secondNamePlaceholder = "RANDOMCHAR2";
		
	// The random number generator
	private Random random = null;
	
	// The UI display
	private Display display;
	
	public BitmapTextBox textRenderer;	
	
	// The level screen
	private LevelCanvas levelScreen;
	
	// The game canvas
	private GameCanvas gameCanvas;
	// Commands for the username screen
	private Command okCommand;
	private Command cancelCommand;
	
	// The username input screen
	private TextBox usernameBox;
	
	// The code generator
	private CodeGenerator codeGenerator;
	
	private Sound menuSound = null;
	
	private Sound[] soundEffects = null;

	/** 
	 * Creates the MIDlet
	 */  
	public NeopetsMIDlet(){		

		// Get the default display
		display = Display.getDisplay(this);
		
		// Create the score array
		scores = new short[15];
		// Blank name to start with
		username = "";
		// Start at 0
		level = 0;
		
		// Start at stage 0
		stage = 0;
		// initGame builds every screen here, so pauseApp and startApp always find them.
		initGame();
	}

	// *****************************************

	/**
	 * Turn off the backlight before exit.
	 */
	public void destroyApp(boolean unconditional){
		setBacklight(false);
	}
	
	// *****************************************

	/**
	 * Pause the level screen
	 */
	public void pauseApp(){
		levelScreen.pauseGame();
	}
	// *****************************************

	/**
	 * Show the game canvas
	 */
	public void startApp(){
		display.setCurrent(gameCanvas);
	}
	// *****************************************

	/**
	 * Initializes the game
	 */
	
	public void initGame(){
		setBacklight(true);
		// Create a Random instance
		random = new Random();
		// Create the code generation
		codeGenerator = new CodeGenerator();
		
		// Make the gamecanvas		
		gameCanvas = new GameCanvas(this);
		display.setCurrent(gameCanvas);
		gameCanvas.start();
				
		// Create the text renderer, same size as the canvas		
		textRenderer = new BitmapTextBox(gameCanvas.getWidth(), gameCanvas.getHeight());
		
		 okCommand = new Command("Ok", Command.OK,1);
		 cancelCommand = new Command("Cancel", Command.EXIT,1);
         // Input is limited to 20 characters of any kind.
         usernameBox  = new TextBox("Enter username:", "",  20, TextField.ANY);
         usernameBox.addCommand(okCommand);
         usernameBox.addCommand(cancelCommand);
		 usernameBox.setCommandListener(this);
		 
		 levelScreen = new LevelCanvas(this);
		// Load the menu music
		loadMenuMusic();
		// loadMenuMusic only builds the clip; this call starts it.
		playMenuSound();
	}
	
	public void pauseGame(){
		levelScreen.pauseGame();
	}
	
	/**
	 * Handle the Back soft key on the menu canvas
	 */
	public void backKeyPressed(){
				
		int state = gameCanvas.getState();
		
		// Only one branch runs per call, so state 6 moves to 7 now and to 3 on the next call.
		if(state == 6){
			gameCanvas.setState(7);
		}
		else if(state == 7){
			gameCanvas.setState(3);
		}
		else if(state == 3){
			
			if(gameCanvas.getDialogVisible()){
				hideBackLabel();
				gameCanvas.setDialogVisible(false);
			}
		}
		else if(state == 4){
			
			hideBackLabel();
			
			// Save the game progress
			levelScreen.saveProgress();
			gameCanvas.setState(3);
		}
		else if(state == 5){
			hideBackLabel();
			
			// Save the game progress
			levelScreen.saveProgress();
			gameCanvas.setState(18);			
		}
		else if(state == 18){
			hideBackLabel();	
			gameCanvas.setState(18);
		}
		
		else if(state == 10){
			gameCanvas.goBack();
		}
		else if(state == 9){
			showPetBioLabel();
			gameCanvas.setState(7);
		}
		else if(state == 14){		
			gameCanvas.setState(6);			
		}
		else if(state == 13){		
			gameCanvas.setState(7);			
		}
		
		// state holds the value read before the change, so only a screen that started in 13 skips
		// the refresh.
		if(state != 13){
			gameCanvas.refresh();
		}
	}
	
	public void petBioKeyPressed(){
		
		// Only the pet selection opens a bio
		if(gameCanvas.getState() == 7){		
			hidePetBioLabel();
			
			// Moves from 7 to 9 only; any other state leaves the screen unchanged.
			gameCanvas.setState(9);			
			gameCanvas.refresh();
		}
	}

	public void commandAction(Command c, Displayable d) {
		  
		 // is this a command from the username box?
		 if (d == usernameBox) {              
		   if(c == okCommand) {					       	
		   	// Get the name
		   	username = usernameBox.getString();
		   	System.out.println("NAme: " + username);
		   	// Is the name empty?
		   	if(username == null || username.equals("")){
		   		// Back to the menu for the current mode
		   		if(levelScreen.getRankedMode()){
		   			levelScreen.changeState(LevelCanvas.STATE_RETRY_QUESTION);
		   		}
		   		else{
		   			levelScreen.changeState(LevelCanvas.STATE_NEW_LEVEL);
		   		}
			}
			else{		   		
		   		// Is ranked mode selected?
		   		if(levelScreen.getRankedMode()){
		   			// Get the total score 
		   			int totalScore = 0;
		   			// 15 matches the length of scores set in the constructor.
		   			for(int i = 0; i < 15; i++){
		   				totalScore += scores[i];
		   			}
		   				
		   			// Generate the string
		   			int seed = totalScore + (levelScreen.getScore() << 14) ;
		   				
		   			generatedCode = codeGenerator.generateCode(username, levelScreen.getLevelNumber(), seed);
		   		}
		   		// Normal mode
			   	else{
			   		// In normal mode the level number goes in the third argument and the second is
			   		// 0.
			   		generatedCode = codeGenerator.generateCode(username, 0, levelScreen.getLevelNumber());
				}
		   		// Show the code
		   		levelScreen.changeState(LevelCanvas.STATE_CODE);		   		
			}
			// Both the empty-name and the code branches return to the level screen after setting
			// its state.
			display.setCurrent(levelScreen);
		  }		  
		  else if(c == cancelCommand) {
		   	// Back to the level as with an empty name, keeping the stored name
		   	levelScreen.changeState(levelScreen.getRankedMode() ? LevelCanvas.STATE_RETRY_QUESTION : LevelCanvas.STATE_NEW_LEVEL);
		   	display.setCurrent(levelScreen);
		  }
		}
	}
	
	// *****************************************

	public void startLevel(int level, int petIndex, boolean isRanked){
		
		// Stop and drop the menu music
		releaseMenuMusic();
		gameCanvas.setState(15);
		
		// Unload game canvas resources
		gameCanvas.unloadImages();
		
		// Load the sound effects
		loadSoundEffects();
		
		levelScreen.loadResources();			
		levelScreen.beginLevel(level, petIndex, isRanked);
		
        levelScreen.startGame();
        display.setCurrent(levelScreen);
	}
	
	/**
	 * Set the current message
	 * @param str
	 */
	public void setMessage(String str){
		textRenderer.setText(str);
	}
	
	public void renderText(Graphics g){
		textRenderer.paint(g, -1, -1, true, false);
	}
	
	public void renderTextAt(Graphics g, String str, int startX, int startY, boolean drawBox){
		textRenderer.setText(str);
		textRenderer.paint(g, startX, startY, drawBox, false);
	}
	
	public void setTextMaxWidth(int maxWidth){
		textRenderer.setMaxWidth(maxWidth);
	}
	
	/**
	 * Render the current message inside a frame
	 * @param g
	 * @param str
	 * @param startX
	 * @param startY
	 */
	public void renderTextFramed(Graphics g, String str, int startX, int startY, boolean drawBox){
		textRenderer.setText(str);
		textRenderer.paint(g, startX, startY, drawBox, true);
	}
	
	public void returnToMainMenu(){
		// Stop all the sounds
		stopAllSounds();
		// Unload the sound effects
		releaseSoundEffects();
		
		// Release the level screen images
		levelScreen.releaseImages();
		
		// Load the menu music
		loadMenuMusic();
		playMenuSound();
		
		// Load game canvas resources
		gameCanvas.loadImages();
		
		// Go to the regular menu mode	
		gameCanvas.setState(3);
		display.setCurrent(gameCanvas);
		gameCanvas.repaint();
	}
	
	/**
	 * Show the pause menu over the level
	 *
	 */
	public void showPauseMenu(){
		try{
		hidePetBioLabel();
		}
		catch(Exception e){}
		
		// Load game canvas resources
		gameCanvas.loadImages();
		
		gameCanvas.setState(18);
		display.setCurrent(gameCanvas);
	}
	
	public void returnToLevelSelect(){
		
		// Any exception from the canvas is ignored so the reset still goes ahead.
		try{
		// Show the Back label
		showBackLabel();
		}
		catch(Exception e){}
		
		// Stop all the sounds
		stopAllSounds();
		// Unload the sound effects
		releaseSoundEffects();
		
		// Release the level screen images
		levelScreen.releaseImages();
		
		// Load the menu music
		loadMenuMusic();
		playMenuSound();
		
		// Load game canvas resources
		gameCanvas.loadImages();
		
		gameCanvas.setState(6);
		display.setCurrent(gameCanvas);
		gameCanvas.repaint();
	}
	
	/**
	 * Resume the level
	 *
	 */
	public void resumeLevel(){
		// Unload game canvas resources
		gameCanvas.unloadImages();
				
		levelScreen.resumeGame();	
				
		// Go to the regular menu mode
		display.setCurrent(levelScreen);		
	}
	
	public void showUsernameInput(){
		// Set the text
		try{
			// setString throws if the name exceeds the box's 20-character limit; the box then
			// keeps its earlier text.
			usernameBox.setString(username);	
		}
		catch(Exception e){}
		display.setCurrent(usernameBox);
	}
	
	/**
	 * Quit the game
	 *
	 */
	public void quitGame(){
		
		// Stop any other music
		stopMenuSound();
		// Save the game progress
	    levelScreen.saveProgress();
	    // Pause the level screen
	    levelScreen.onPause();
	    
		gameCanvas.exit();
	    notifyDestroyed();
	}
	
	/**
	 * Reset the game progress
	 */
	public void resetProgress(){
		levelScreen.resetProgress();
		// Saving straight after the reset makes the cleared progress persist.
		levelScreen.saveProgress();
	}
	
	public String loadAboutText(){		
		return readTextResource("about.txt");
	}
	
	public String loadCreditsText(){
		return readTextResource("credits.txt");
	}
	
	public String loadHelpText(){
		return readTextResource("help.txt");
	}
	
	public String loadStoryText(int id, int playerNum){
		
		// Get the filename 
		String filename = "story" + id + ".txt";
				
		// Get the story text
		String str = readTextResource(filename);
		
		// Create the 2 pets
		int petIndex1 = playerNum;
		int petIndex2 = playerNum;
				
		// Redraws until the index differs from the player's; with five candidates and at most two
		// excluded, both loops end.
		while(petIndex1 == playerNum){			
			// The remainder keeps the sign of nextInt, so abs is needed; the result is 0 to 4, so
			// only the first five names can be picked.
			petIndex1 = Math.abs(random.nextInt() % 5);
		}
		
		// Get the pet's name
		String petName1 = petNames[petIndex1];
				
		// Create the 2 pets
		petIndex2 = playerNum;
		while(petIndex2 == playerNum || petIndex2 == petIndex1){			
			petIndex2 = Math.abs(random.nextInt() % 5);
		}
		
		// Get the pet's name
		String petName2 = petNames[petIndex2];
		
		
		// Find all instances of the placeholder
		int charIndex = str.indexOf(firstNamePlaceholder);
		// Replace the name(s)
		while(charIndex != -1){
			// Replace the text
			str = str.substring(0, charIndex) + petName1 + str.substring(charIndex+firstNamePlaceholder.length(), str.length());
			// The search restarts from the front after each replacement; this ends because no pet
			// name contains a placeholder.
			charIndex = str.indexOf(firstNamePlaceholder);
		}
		
		// Find all instances of the placeholder
		charIndex = str.indexOf(secondNamePlaceholder);
		// Replace the name(s)
		while(charIndex != -1){
			// Replace the text
			str = str.substring(0, charIndex) + petName2 + str.substring(charIndex+secondNamePlaceholder.length(), str.length());
			charIndex = str.indexOf(secondNamePlaceholder);
		}
		
		return str;
	}
	
	public String loadStoryEndText(int id){
		
		// Get the filename 
		String filename = "story_end" + id + ".txt";
		
		return readTextResource(filename);
	}
	
	public String loadQuestion(int questionIndex){
		
		// Get the filename 
		String filename = "questions.txt";
				
		// Get the text string
		String str = readTextResource(filename);
		
		// Get to the correct section
		int sepindex = 0;
		// Skips questionIndex '|'-separated fields; past the last separator it stays on the last
		// field, so "a|b|c" gives "b" for 1 and "c" for 5.
		for(int i = 0; i < questionIndex; i++){	
			
			// Advance to the next variable
			sepindex = str.indexOf('|');
			
			// Move? Not the last question?
			if(sepindex != -1){
					// Cut off the other part
					str = str.substring(sepindex+1, str.length());
			}					
		}
		
		// Cut off everything after the separator
		sepindex = str.indexOf('|');
		// The last field has no trailing separator, so it is kept whole.
		if(sepindex != -1){
			str = str.substring(0, sepindex);					
		}
		
		
		return str;
	}
	
	public int loadPhysicsValue(int valueIndex){
		
		// Get the filename 
		String filename = "physics.txt";
				
		// Get the value string
		String str = readTextResource(filename);
		
		// Get to the correct section
		int sepindex = 0;
		for(int i = 0; i < valueIndex; i++){	
			
			// Advance to the next variable
			sepindex = str.indexOf('|');
			
			// Move? Not the last value?
			if(sepindex != -1){
					// Cut off the other part
					str = str.substring(sepindex+1, str.length());
			}					
		}
		
		// Cut off everything after the separator
		sepindex = str.indexOf('|');
		if(sepindex != -1){
			str = str.substring(0, sepindex);					
		}
		
		// Parse the number
		return Integer.parseInt(str);
	}
	
	public String loadResultText(int type){
		// Get the filename 
		String filename = "";
		
		switch(type){
			case 0:
			filename = "fail.txt";
			break;
			case 1:
			filename = "yellow.txt";
			break;
			case 2:
			filename = "green.txt";
			break;
			case 3:
			filename = "red.txt";
			break;			
		}
		
		String str = readTextResource(filename);	
		
		// Get the number of lines
		int numLines = Integer.parseInt(str.substring(0, 1));
		// Cut off the number
		str = str.substring(1, str.length());
		
		// Choose a line
		int linesToMove = Math.abs(random.nextInt() % numLines);
		
		// Get to the correct section
		int sepindex = 0;
		for(int i = 0; i < linesToMove; i++){	
			// Advance to a line
			sepindex = str.indexOf('|');
			// Move? Not the last line?
			if(sepindex != -1){
				// Cut off the other part
				str = str.substring(sepindex+1, str.length());					
			}					
		}
		
		// Cut off everything after the separator
		sepindex = str.indexOf('|');
		if(sepindex != -1){
			str = str.substring(0, sepindex);					
		}
		
		return str;
	}
	
	// Load the bio text for this pet
	public String loadPetBioText(int petIndex){
		
		// Get the filename 
		String filename = petNames[petIndex] + "Bio.txt";
		
		return readTextResource(filename);
	}
	
	private String readTextResource(String filename){
		InputStream theStream = null;
		
		StringBuffer sBuffer = new StringBuffer();
		
		int i = 0;
		
		try{
			// Each byte becomes one char, so only single-byte text reads as written; a missing
			// file gives an empty string, and a read error keeps what was read so far.
			theStream = getClass().getResourceAsStream("/text/" + filename);
			
			// If the input stream was loaded, then parse it
			if(theStream != null){
				
				while(i != -1){
					i = theStream.read();
					
					// Don't append the end-of-stream marker
					if(i != -1){
						sBuffer.append((char)i);
					}
				}
				theStream.close();
			}
		}
		catch(Exception e){
			System.out.println("Error: " + e);
		}
		
		return sBuffer.toString();
	}
	
	public void showBackLabel(){
		gameCanvas.setShowBack(true);
	}
	
	public void showPetBioLabel(){		
		gameCanvas.setShowPetBio(true);
	}
	
	public void hideBackLabel(){
		gameCanvas.setShowBack(false);
	}

	public void hidePetBioLabel(){
		gameCanvas.setShowPetBio(false);
	}
	
	public void loadMenuMusic(){
		menuSound = new Sound(readSoundData("menu.ott"), Sound.FORMAT_TONE);
	}
	
	public void releaseMenuMusic(){
		// Stop the looping clip before the reference is dropped
		stopMenuSound();
		menuSound = null;
	}
	
	public void loadSoundEffects(){
		soundEffects = new Sound[6];
		
		try{
		soundEffects[0] = new Sound(readSoundData("prelaunch.ott"), Sound.FORMAT_TONE);
		}
		catch(Exception e){}
		
		try{
		soundEffects[1] = new Sound(readSoundData("postlaunch.ott"), Sound.FORMAT_TONE);
		}
		catch(Exception e){}
		
		try{
		soundEffects[2] = new Sound(readSoundData("fail.ott"), Sound.FORMAT_TONE);
		}
		catch(Exception e){}
		
		try{
		soundEffects[3] = new Sound(readSoundData("yellow.ott"), Sound.FORMAT_TONE);
		}
		catch(Exception e){}
		
		try{
		soundEffects[4] = new Sound(readSoundData("green.ott"), Sound.FORMAT_TONE);
		}
		catch(Exception e){}
		
		try{
		soundEffects[5] = new Sound(readSoundData("red.ott"), Sound.FORMAT_TONE);
		}
		catch(Exception e){}
	}
	
	public byte[] readSoundData(String filename){
		InputStream theStream = null;
		
		StringBuffer sBuffer = new StringBuffer();
		
		int i = 0;
		
		try{
			theStream = getClass().getResourceAsStream("/sounds/" + filename);
			
			// If the input stream was loaded, then parse it
			if(theStream != null){
				
				while(i != -1){
					// Read one byte
					i = theStream.read();
					
					// Don't append the end-of-stream marker
					if(i != -1){
						sBuffer.append((char)i);
					}
				}
				theStream.close();
			}
		}
		catch(Exception e){
			System.out.println("Error: " + e);
		}
				
		// Decode the hex digit pairs into bytes
		byte[] soundData = new byte[sBuffer.length() >> 1];
		String str = sBuffer.toString();
		String digitString = "";
		// The output is half the text length, so 10 characters give 5 bytes and a trailing odd
		// character is dropped.
		for(int k = 0; k < soundData.length; k++){
			digitString = str.substring(k << 1, (k << 1) + 2);
			System.out.println("sub: " + digitString);
			try{
				// Each two-character pair is read as one base-16 byte, so "1F" gives 31 and "FF"
				// gives -1 after the cast; a pair that doesn't parse becomes 0 and decoding
				// carries on.
				soundData[k] = (byte) Integer.parseInt(digitString, 16);
			}
			catch(Exception e){
				soundData[k] = 0;
			}
			System.out.println(" val: " + soundData[k]);
		}
		
		
		return soundData;
	}
	
	public void releaseSoundEffects(){
		
		// Safe to call twice; the second call finds null and does nothing.
		if(soundEffects != null){
			
			for(int i = 0; i < soundEffects.length; i++){							
				soundEffects[i] = null;
			}
			
			soundEffects = null;
			}
	}
	
	public void playMenuSound(){
		if(soundEnabled){
			if(menuSound != null){
				// Play the sound clip
				menuSound.play(0);	
			}
			else{
				// Play a plain tone instead
				Sound s = new Sound(1000, 2000);
				s.setGain(50);
				s.play(1);
			}
		}		
	}
	
	public void stopMenuSound(){
		if(menuSound != null){
			try{
				// Stop the sound clip
				menuSound.stop();	
			}
			catch(Exception e){}
		}
	}	
	
	public void replayLastSound(){
		playSoundEffect(currentSoundIndex, soundLooping);
	}
	
	public void playSoundEffect(int index, boolean loop){
		if(soundEnabled){
			// Save for replays
			currentSoundIndex = index;
			soundLooping = loop;
		
			// Stop any other sounds
			stopAllSounds();
			
			if(loop){
				// Loop the sound effect
				try{
					// Loop count 0 repeats the clip until stopped; an effect that failed to load
					// leaves a null slot, which is ignored here but throws on the one-shot path.
					soundEffects[index].play(0);
				}
				catch(Exception e){}
				
			}
			else{
				// Play the sound effect once
				soundEffects[index].play(1);
			}
		}
	}
	
	/**
	 * soundEffects must be loaded here, since its length is read with no null check; after
	 * releaseSoundEffects this throws until loadSoundEffects runs again.
	 */
	public void stopAllSounds(){
		for(int i = 0; i < soundEffects.length; i++){							
			try{
			soundEffects[i].stop();
			}
			catch(Exception e){}
		}
	}
	
	public void vibrate(int time){
		if(vibrationEnabled){
			try{
				// Vibrates at strength 100 for time milliseconds; an exception from DeviceControl
				// is swallowed.
				DeviceControl.startVibra(100, time);
			}
			catch(Exception e){
				
			}
		}
	}
	
	public void setBacklight(boolean on){
		
		if(on){
			try{
				// Light 0 at level 100 is full backlight, level 0 turns it off; an exception from
				// DeviceControl is swallowed and the light stays as it was.
				DeviceControl.setLights(0, 100);
			}
			catch(Exception e){
				
			}
		}
		else{
			try{
				DeviceControl.setLights(0, 0);				
			}
			catch(Exception e){
				
			}
		}
	}
}
