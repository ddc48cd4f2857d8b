/**
 * Runs one stage of play as a scene driven by the mode field. onShow loads the stage and resets to
 * mode 0, then onTick spreads game setup over the first ticks before switching to walking, and
 * onKey moves between walking, the pause menu, help text and a scaled overview map. While walking
 * in stage 0, tutorial pages open as the hero enters six rectangles in order, and the game is not
 * updated while a page is open. Mode 4 builds a results page from the gap between the game's
 * player counters and the saved player data, then writes the new totals back and unlocks later
 * stages. A single TextPager is shared by tutorial pages, help and results.
 */
public final class EventSink extends GameScene
{
	/**
	 * Nothing in this class sets modes 3 or 4, and each of their steps is timed by the frame
	 * counter.
	 */
	public int mode;	// 0 loading, 1 walking, 2 menu, 3 results, 4 statistics setup, 5 full screen map, 6 statistics
	/**
	 * Stage index: selects the scene loaded in onShow, turns the tutorial on for stage 0 only,
	 * picks text pages 2101 + stage and 2401 + stage on the map, and picks which stageStates
	 * entries are written after results.
	 */
	public int stage;
	private Board menu;
	/**
	 * Only read in mode 2: when true, the pager shows help pages and takes keys instead of the
	 * menu.
	 */
	private boolean showingHelp;
	/**
	 * Map view offset in map pixels, which are world units divided by 8; it is set around the hero
	 * when the map opens and clamped in onTick.
	 */
	private int scrollX;
	private int scrollY;
	/**
	 * Map size in map pixels, tileCols * 16 / 8, so two pixels per tile; it sets the upper scroll
	 * bound.
	 */
	private int mapWidth;
	private int mapHeight;
	/**
	 * Bit set of held scroll keys in mode 5 (1 up, 2 down, 4 left, 8 right), set and cleared by
	 * key events and cleared on pause.
	 */
	private int scrollDirs;
	private boolean tutorial;
	private TextPager textPanel;
	/**
	 * True while a tutorial page is shown in mode 1; the game is neither updated nor given keys
	 * until it closes.
	 */
	private boolean dialogOpen;
	/**
	 * Next tutorial rectangle to test; it runs from 0 to 6, and at 6 no more pages appear.
	 */
	private int hotspotIndex;
	/**
	 * Tutorial trigger rectangles in world units, each {left, top, right, bottom} with inclusive
	 * edges; only the entry at hotspotIndex is checked, so they fire strictly in this order, and
	 * rectangle i shows text page 2801 + i * 10.
	 */
	private static int[][] hotspots = {{669, 1734, 944, 1909}, {399, 1144, 817, 1298}, {546, 846, 877, 1126},
		{77, 777, 335, 868}, {151, 432, 518, 599}, {487, 147, 582, 428},};
	
	/**
	 * The menu and pager are created once and reused; their contents are rebuilt each time one
	 * opens.
	 */
	public EventSink()
	{
		menu = new Board();
		textPanel = new TextPager();
	}
	
	protected final boolean onPause()
	{
		// Clears the six low input flag bits so no held movement carries on through the pause.
		CMainApp.instance.game.player.inputFlags &= ~0x3f;
		
		// Stops map scrolling so it does not resume with stale held directions.
		if (mode == 5)
			scrollDirs = 0;
		// Walking with no message up acts as a press of key 20: onKey opens the pause menu, or, if
		// a tutorial page is open, only closes that page.
		if (mode == 1 && messageMode == 0)
		{
			onKey(0, 20);
		}
		
		return true;
	}
	
	protected final boolean onShow()
	{
		CMainApp.instance.game.screenWidth = Painter.getWidth();
		CMainApp.instance.game.screenHeight = Painter.getHeight();
		CMainApp.instance.game.showWeapon = true;
		CMainApp.instance.game.showWalls = true;
		CMainApp.instance.game.cullHiddenWalls = true;
		// The scene is loaded here, and mode 0 lets onTick finish setup over the next ticks.
		CMainApp.instance.game.loadScene(stage);
		mode = 0;
		// A failure to start music is ignored so the stage still loads.
		try
		{
			if (CMainApp.instance.soundOn)
			{
				CMainApp.instance.midiPlayer.start();
			}
		}
		catch (Exception e)
		{
		}
		
		// The tutorial and its hotspot sequence restart every time the scene is shown.
		if (stage == 0)
			tutorial = true;
		else
			tutorial = false;
		dialogOpen = false;
		hotspotIndex = 0;
		showingHelp = false;
		
		return true;
	}
	
	protected final boolean onDraw()
	{
		int width = Painter.getWidth();
		int height = Painter.getHeight();
		
		if (mode == 0)
		{
			Painter.fillRect(0, 0, width, height, 0x401000);
			// The loading text starts a third of the free width from the left, and the bar spans
			// the width minus that margin on both sides.
			int x = (width - Painter.measureText(CMainApp.instance.loadingText))/3;
			int y = (height - Painter.getFontHeight() - 30) / 2;
			Painter.drawText(CMainApp.instance.loadingText, 0, -1, x, y, 0xffffff);
			
			y += Painter.getFontHeight() + 10;
			int w = width - (x << 1);
			int h = 20;
			Painter.drawRect(x, y, w, h, 0xffffff);
			x += 2;
			y += 2;
			// The fill grows by frame / 3 of the inner width: with a 196 pixel inner width, frame
			// 1 gives 65, frame 2 gives 130 and frame 3 the full 196, and at frame 4 onTick leaves
			// mode 0.
			Painter.fillRect(x, y, (w - 4) * frame / 3, h - 4, 0xffff00);
		}
		else if (mode == 2)
		{
			Painter.fillRect(0, 0, width, height, 0);
			if (showingHelp)
			{
				textPanel.draw();
				// Help overlays the top eighth of image 3011 in the bottom-right corner.
				ScaledImage resource = ImageCache.getImage(3011);
				int imageWidth = resource.width;
				int imageHeight = resource.height / 8;
				
				Painter.drawImage(width - imageWidth, height - imageHeight, imageWidth, imageHeight, resource, 0, 0, 0);
			}
			else
				menu.draw();
		}
		else if (mode == 5)
		{
			// The full map is drawn at one eighth of world scale, shifted by the scroll offset,
			// and returns before the 3D view is rendered.
			Painter.fillRect(0, 0, width, height, 0);
			GameMap map = CMainApp.instance.game.level;
			
			// draw entities.
			int fontHeight = Painter.getFontHeight();
			int ix1, iy1, ix2, iy2;
			for (int i = 0; i < map.entityCount; i++)
			{
				Entity entity;
				// Kind 1 entities are drawn as green lines from (x, y) to (targetX, targetY).
				if ((entity = map.entities[i]).kind == 1)
				{
					ix1 = entity.x / 8;
					iy1 = entity.y / 8;
					ix2 = entity.targetX / 8;
					iy2 = entity.targetY / 8;
					Painter.drawLine(ix1 - scrollX, iy1 - scrollY, ix2 - scrollX, iy2 - scrollY, 0x00ff00);
				}
			}
			
			// draw map edges.
			ix1 = -scrollX;
			iy1 = -scrollY;
			// Tiles are 16 world units, so the white outline is tileCols * 2 by tileRows * 2
			// pixels.
			ix2 = (map.tileCols << 4) / 8 - scrollX;
			iy2 = (map.tileRows << 4) / 8 - scrollY;
			Painter.drawLine(ix1, iy1, ix2, iy1, 0xffffff);
			Painter.drawLine(ix1, iy1, ix1, iy2, 0xffffff);
			Painter.drawLine(ix2, iy1, ix2, iy2, 0xffffff);
			Painter.drawLine(ix1, iy2, ix2, iy2, 0xffffff);
			
			// The red bounds box is drawn only when the level's bounds differ from the full map
			// rectangle.
			if (map.boundsLeft != 0 || map.boundsTop != 0 || map.boundsWidth != (map.tileCols << 4) || map.boundsHeight != (map.tileRows << 4))
			{
				// draw view bounds.
				ix1 = map.boundsLeft / 8 - scrollX;
				iy1 = map.boundsTop / 8 - scrollY;
				ix2 = (map.boundsLeft + map.boundsWidth) / 8 - scrollX;
				iy2 = (map.boundsTop + map.boundsHeight) / 8 - scrollY;
				
				Painter.drawLine(ix1, iy1, ix2, iy1, 0xff0000);
				Painter.drawLine(ix1, iy1, ix1, iy2, 0xff0000);
				Painter.drawLine(ix2, iy1, ix2, iy2, 0xff0000);
				Painter.drawLine(ix1, iy2, ix2, iy2, 0xff0000);
			}
			
			// draw hero.
			ix1 = CMainApp.instance.game.player.posX / 8 - scrollX;
			iy1 = CMainApp.instance.game.player.posY / 8 - scrollY;
			// The hero square blinks: bit 2 of frame shows it for four ticks and hides it for
			// four.
			if ((frame & 4) == 0)
			{
				Painter.fillRect(ix1 - 5, iy1 - 5, 10, 10, 0xff0000);
			}
			// The heading line is 16 pixels long; with Trig values scaled by 65536, as the shift
			// by 16 assumes, a cosine of 65536 gives a full 16 pixel offset.
			ix2 = ix1 + (16 * Trig.cos(CMainApp.instance.game.player.heading) >> 16);
			iy2 = iy1 + (16 * Trig.sin(CMainApp.instance.game.player.heading) >> 16);
			Painter.drawLine(ix1, iy1, ix2, iy2, 0xff0000);
			
			ScaledImage ghostImage = ImageCache.getImage(1018);
			
			// draw monsters.
			for (int row = 0; row < map.entityCount; row++)
			{
				Entity entity;
				// Only kind 4 entities are drawn here, and those in state 32768 are skipped.
				if ((entity = map.entities[row]).kind != 4)
					continue;
				if (entity.state == 32768)
					continue;
				
				// Target sprite types become 3x3 dots, yellow in state 16384 and blue otherwise;
				// the rest get a 15x13 frame of image 1018 whose row is chosen by levelType.
				if (CMainApp.instance.game.spriteTypes[entity.typeIndex].isTarget)
				{
					ix1 = entity.posX / 8 - scrollX;
					iy1 = entity.posY / 8 - scrollY;
					Painter.fillRect(ix1 - 1, iy1 - 1, 3, 3, (entity.state == 16384) ? 0xffff00 : 0x0000ff);
				}
				else
				{
					int frameWidth = 15;
					int frameHeight = 13;
					ix1 = entity.posX / 8 - scrollX - (frameWidth / 2);
					iy1 = entity.posY / 8 - scrollY - (frameHeight / 2);
					Painter.drawImage(ix1, iy1, frameWidth, frameHeight, ghostImage, 0, map.levelType * frameHeight, 1);
				}
			}
			
			ix1 = -scrollX;
			iy1 = -scrollY;
			
			int y = iy1;
			// draw variables.
			for (int i = 0; i < 3; i++)
			{
				short[] label, value;
				
				if (i == 0)
				{
					label = TextLoader.getPageForOffset(2701);
					value = TextLoader.getPageForOffset(1507+CMainApp.instance.game.player.classIndex);
				}
				else if (i == 1)
				{
					label = TextLoader.getPageForOffset(2702);
					value = TextLoader.getPageForOffset(2101+stage);
				}
				else
				{
					label = TextLoader.getPageForOffset(2703);
					value = TextLoader.getPageForOffset(2401+stage);
				}
				
				Painter.drawText(label, 0, -1, ix1, y-fontHeight*(3-i), 0xffffff);
				Painter.drawText(value, 0, -1, ix1 + Painter.measureText(label), y-fontHeight*(3-i), 0xffffff);
			}
			
			final int[] colors = {0xffffff, 0x00ff00, 0xff0000, 0x0000ff, 0xffff00};
			// Five legend lines start one pixel below the map's bottom edge, each in the matching
			// entry of colors.
			y = (map.tileRows << 4) / 8 - scrollY + 1;
			for (int i = 0; i < 5; i++)
			{
				Painter.drawText(TextLoader.getPageForOffset(2751+i), 0, -1, ix1, y+fontHeight*i, colors[i]);
			}
			
			return true;
		}
		else
		{
			// All other modes draw the 3D view plus a bottom-left strip from image 3008, taken
			// from its right half and the last of its seven rows.
			CMainApp.instance.game.render();
		
			ScaledImage resource = ImageCache.getImage(3008);
			int imageWidth = resource.width / 2;
			int imageHeight = resource.height / 7;
			
			Painter.drawImage(0, height - imageHeight, imageWidth, imageHeight, resource, imageWidth, imageHeight *6, 1);
			
			// The pager is drawn over the view only for a tutorial page or the statistics.
			if (dialogOpen || mode == 6)
				textPanel.draw();
		}
		
		return true;
	}
	
	protected final boolean onTick()
	{
		// frame times every step below: the loading steps and the one-shot actions of modes 3 and
		// 4.
		frame++;
		
		if (mode == 0)
		{
			// Setup is split across ticks so the loading bar is drawn between the steps; tick 3
			// does no work.
			switch (frame)
			{
				case 1:
					CMainApp.instance.game.initMap();
					break;
				
				case 2:
					CMainApp.instance.game.buildFloorBands();
					break;
				
				case 4:
					CMainApp.instance.game.buildWallShades();
					CMainApp.instance.game.replayMode = false;
					// Copies the saved totals into the game's player; the results later subtract
					// these same saved values to get this stage's figures.
					CMainApp.instance.game.player.experience = CMainApp.instance.playerData.experience;
					CMainApp.instance.game.player.kills = CMainApp.instance.playerData.kills;
					CMainApp.instance.game.player.criticalKills = CMainApp.instance.playerData.criticalKills;
					CMainApp.instance.game.player.damageTaken = CMainApp.instance.playerData.damageTaken;
					CMainApp.instance.game.player.stagesPlayed = CMainApp.instance.playerData.stagesPlayed;
					CMainApp.instance.game.player.classIndex = CMainApp.instance.playerData.classIndex;
					CMainApp.instance.game.player.score = 0;
					// Ten weapon slots and seven items are copied from the saved data.
					for (int i = 0; i < 10; i ++)
					{
						CMainApp.instance.game.player.slots[i] = CMainApp.instance.playerData.weaponsOwned[i];
					}
					for (int i = 0; i < 7; i ++)
					{
						CMainApp.instance.game.player.equipped[i] = CMainApp.instance.playerData.itemsOwned[i];
					}
					
					CMainApp.instance.game.rebuildMap();
					// The scene registers itself with the game before walking begins.
					CMainApp.instance.game.eventSink = this;
					mode = 1;
					break;
				
				default:
					break;
			}
		}
		else if (mode == 1)
		{
			// While a tutorial page is open the game is not updated, so play is frozen and only
			// the pager's timer runs.
			if (!dialogOpen)
			{
				CMainApp.instance.game.update();
				
				// Only the next rectangle in order is tested; once all six have fired, no more
				// checks run.
				if (tutorial && hotspotIndex < 6)
				{
					int heroX = CMainApp.instance.game.player.posX;
					int heroY = CMainApp.instance.game.player.posY;
					if (heroX >= hotspots[hotspotIndex][0] && heroX <= hotspots[hotspotIndex][2]
							&& heroY >= hotspots[hotspotIndex][1] && heroY <= hotspots[hotspotIndex][3])
					{
						textPanel.clearPages();
						
						int playAreaWidth = Painter.getWidth();
						int playAreaHeight = Painter.getHeight();
						// The page area is the screen less a 4 pixel margin, starting 34 pixels
						// down; on a 240x320 screen it is 232 by 262.
						textPanel.setArea(4, 34, playAreaWidth - 8, playAreaHeight - 30 - 20 - 8, 4, 4);
						textPanel.setScrollStep(Painter.getFontHeight());
						textPanel.setColor(0xffffff);
						
						short[] tutorialText = TextLoader.getPageForOffset(2801+hotspotIndex*10);
						textPanel.addPage(tutorialText);
						dialogOpen = true;
						// Clears held movement so the hero does not keep walking once the page
						// closes.
						CMainApp.instance.game.player.inputFlags &= ~0x3f;
						hotspotIndex++;
					}
				}
			}
			else
			{
				textPanel.advanceTimer();
			}
		}
		else if (mode == 2)
		{
			if (showingHelp)
				textPanel.advanceTimer();
			else
				menu.tick();
		}
		else if (mode == 5)
		{
			int playAreaWidth = Painter.getWidth();
			int playAreaHeight = Painter.getHeight();
			int maxVertScroll = playAreaHeight / 2;
			int maxHorizScroll = playAreaWidth / 2;
			
			// bits: 4 left, 8 right, 1 up, 2 down.
			if ((scrollDirs & 4) == 4)
			{
				scrollX -= 8;
				if (scrollX < -maxHorizScroll)
					scrollX = -maxHorizScroll;
			}
			else if ((scrollDirs & 8) == 8)
			{
				scrollX += 8;
				if (scrollX > mapWidth - maxHorizScroll)
					scrollX = mapWidth - maxHorizScroll;
			}
			else if ((scrollDirs & 1) == 1)
			{
				scrollY -= 8;
				if (scrollY < -maxVertScroll)
					scrollY = -maxVertScroll;
			}
			else if ((scrollDirs & 2) == 2)
			{
				scrollY += 8;
				if (scrollY > mapHeight - maxVertScroll)
					scrollY = mapHeight - maxVertScroll;
			}
		}
		
		// Mode 4 is tested outside the chain above and acts only on frames 1 and 2.
		if (mode == 4)
		{
			if (frame == 1)
			{
				// show the clear message of the stage's type.
				int message = 3008;
				
				// Each level type has its own clear message, and unknown types use the type 0
				// message.
				switch (CMainApp.instance.game.level.levelType)
				{
					case 0:
					default:
						message = 3008;
						break;
					case 1:
						message = 3010;
						break;
					case 2:
						message = 3009;
						break;
					case 3:
						message = 3011;
						break;
					case 4:
						message = 3001;
						break;
				}

				showMessage(3, 4, message);
			}
			else if (frame == 2)
			{
				// Later rows read values set by earlier rows: efficiency needs kills and
				// criticalKills, row 8 needs killExp and stageExp, and row 9 needs totalExp, so
				// the row order must stay.
				int kills = 0;
				int criticalKills = 0;
				int stageExp = 0;
				int killExp = 0;
				int totalExp = 0;
				
				if (textPanel == null)
					textPanel = new TextPager();
				else
					textPanel.clearPages();
				int playAreaWidth = Painter.getWidth();
				int playAreaHeight = Painter.getHeight();
				textPanel.setArea(4, 20 + 4, playAreaWidth - 8, playAreaHeight - 20 - 20 - 8, 4, 4);
				textPanel.setScrollStep(Painter.getFontHeight());
				textPanel.setColor(0xffffff);
				
				// Each line is built in a zero-filled buffer that ends at the first zero; name,
				// two spaces, value and any suffix must fit in 64 shorts.
				final int maxLength = 64;
				short[] totalString = new short[maxLength];
				// Eleven lines from text pages 2901 to 2911; rows 0 and 10 have no value and show
				// the name alone.
				for (int row = 0; row < 11; row++)
				{
					final int firstPage = 2901;
					short[] statName = null, statString = null;
					for (int i = 0; i < maxLength; i ++)
						totalString[i] = 0;
					
					statName = TextLoader.getPageForOffset(row+firstPage);
					if (row == 1)
					{
						// Stage figures are the game counter minus the saved value copied in at
						// load: 15 kills now against 12 saved shows 3.
						statString = TextLoader.intToChars((kills = (CMainApp.instance.game.player.kills - CMainApp.instance.playerData.kills)), -1);
					}
					else if (row == 2)
					{
						statString = TextLoader.intToChars((criticalKills = (CMainApp.instance.game.player.criticalKills - CMainApp.instance.playerData.criticalKills)), -1);
					}
					else if (row == 3)
					{
						int efficiency;
						// Efficiency is the percent of kills that were critical, and 0 when
						// nothing was killed; 3 critical out of 4 kills gives 75.
						if (kills == 0)
							efficiency = 0;
						else
							efficiency = criticalKills * 100 / kills;
							
						statString = TextLoader.intToChars(efficiency, -1);
					}
					else if (row == 4)
					{
						statString = TextLoader.intToChars((CMainApp.instance.game.level.elapsedTicks / 6), -1);
					}
					else if (row == 5)
					{
						statString = TextLoader.intToChars((CMainApp.instance.game.player.damageTaken - CMainApp.instance.playerData.damageTaken), -1);
					}
					else if (row == 6)
					{
						statString = TextLoader.intToChars((killExp = (CMainApp.instance.game.player.experience - CMainApp.instance.playerData.experience)), -1);
					}
					else if (row == 7)
					{
						// Stage experience is scaled by the class's pointScale as a percent: 200
						// with pointScale 150 gives 300.
						stageExp = CMainApp.instance.game.level.stageExp * CMainApp.instance.game.characterClasses[CMainApp.instance.game.player.classIndex].pointScale / 100;
						statString = TextLoader.intToChars(stageExp, -1);
					}
					else if (row == 8)
					{
						totalExp = killExp + stageExp;
						statString = TextLoader.intToChars(totalExp, -1);
					}
					else if (row == 9)
					{
						// Reads the saved experience before it is overwritten below, so this shows
						// the new lifetime total.
						statString = TextLoader.intToChars((CMainApp.instance.playerData.experience + totalExp), -1);
					}
					
					// copy stat name. save count.
					int i = 0;
					for (i = 0; i < statName.length; i ++)
					{
						if (statName[i] == 0)
							break;
						totalString[i] = statName[i];
					}
					
					// A value is joined to its name by two spaces (code 32), and count marks where
					// the value starts.
					if (statString != null)
					{
						// append two spaces.
						totalString[i++] = 32;
						totalString[i++] = 32;
						
						final int count = i;
						for (i = 0; i < statString.length; i ++)
						{
							if (statString[i] == 0)
								break;
							totalString[i+count] = statString[i];
						}
						
						// Efficiency gets character 37 ('%') after its value, and the time row
						// gets character 83 ('S').
						if (row == 3)
						{
							totalString[i+count] = 37;
						}
						else if (row == 4)
						{
							totalString[i+count] = 83;
						}
					}
					
					// Measures the text up to the first zero so each page gets an array of exactly
					// that length.
					for (i = 0; i < totalString.length; i ++)
					{
						if (totalString[i] == 0)
							break;
					}
					short[] strippedString = new short[i];
					for (int j = 0; j < i; j++)
						strippedString[j] = totalString[j];
					
					textPanel.addPage(strippedString);
				}
				
				// Switching to mode 6 ends this branch, so the saving below runs only once.
				mode = 6;
				// Adds stage experience with the same formula as row 7; kill experience is already
				// part of the player's total.
				CMainApp.instance.game.player.experience += CMainApp.instance.game.level.stageExp * CMainApp.instance.game.characterClasses[CMainApp.instance.game.player.classIndex].pointScale / 100;
				CMainApp.instance.playerData.experience = CMainApp.instance.game.player.experience;
				CMainApp.instance.playerData.kills = CMainApp.instance.game.player.kills;
				CMainApp.instance.playerData.criticalKills = CMainApp.instance.game.player.criticalKills;
				CMainApp.instance.playerData.damageTaken = CMainApp.instance.game.player.damageTaken;
				CMainApp.instance.playerData.stagesPlayed = CMainApp.instance.game.player.stagesPlayed + 1;
				CMainApp.instance.playerData.classIndex = CMainApp.instance.game.player.classIndex;
				
				// State 2 marks this stage as cleared, and 1 marks a stage as unlocked.
				CMainApp.instance.playerData.stageStates[this.stage] = 2;
				
				// unlock the following stages.
				if (this.stage == 12)
				{
					CMainApp.instance.playerData.stageStates[13] = 1;
				}
				else if (this.stage % 3 == 0)
				{
					CMainApp.instance.playerData.stageStates[this.stage+1] = 1;
					CMainApp.instance.playerData.stageStates[this.stage+2] = 1;
					CMainApp.instance.playerData.stageStates[this.stage+3] = 1;
				}
			}
		}
		else if (mode == 3)
		{
			if (frame == 0)
			{
				// Message 3007 is shown when health is zero or less, otherwise 3002.
				if (CMainApp.instance.game.player.health <= 0)
				{
					showMessage(3, 4, 3007);
				}
				else
				{
					showMessage(3, 4, 3002);
				}
			}
			else if (frame == 1)
			{
				begin(2, 8, 1, true);
			}
		}
		
		return true;
	}

	protected final boolean onKey(int type, int keycode)
	{
		if (mode == 1)
		{
			// While a tutorial page is open, presses of 20 or 13 close it and other presses go to
			// the pager; every key returns false and none reaches the game.
			if (dialogOpen)
			{
				if (type == 0)
				{
					if (keycode == 20 || keycode == 13)
						dialogOpen = false;
					else
						textPanel.handleKey(type, keycode);
				}
				
				return false;
			}
			// The game always sees a walking key first, including presses of 1, 13 and 20, before
			// the mode changes.
			CMainApp.instance.game.handleKey(type, keycode);
			
			if (type == 0)
			{
				switch (keycode)
				{
					case 1:
					{
						// open the full screen map around the hero.
						mode = 5;
						scrollDirs = 0;
						int heroX = CMainApp.instance.game.player.posX;
						int heroY = CMainApp.instance.game.player.posY;
						// Centers the map on the hero: heroX 800 on a 240 pixel screen gives 800 /
						// 8 - 120 = -20.
						scrollX = heroX / 8 - Painter.getWidth() / 2;
						scrollY = heroY / 8 - Painter.getHeight() / 2;
						mapWidth = (CMainApp.instance.game.level.tileCols << 4) / 8;
						mapHeight = (CMainApp.instance.game.level.tileRows << 4) / 8;
						// Clears held movement so the hero stands still while the map or menu is
						// up.
						CMainApp.instance.game.player.inputFlags &= ~0x3f;
						return true;
					}
					
					case 13:
					case 20:
					{
						// open the pause menu.
						int playAreaWidth = Painter.getWidth();
						int playAreaHeight = Painter.getHeight();
						ScaledImage resource = ImageCache.getImage(3008);
						// Pause menu: five looping items with three visible, each a row of image
						// 3008 cut into seven rows, and items use rows 2 to 6.
						menu.looping = true;
						menu.length = 5;
						menu.visibleCount = 3;
						int imageHeight = resource.height / 7;
						int imageWidth = resource.width;
						int spacing;
						// The gap is a tenth of the height left after five rows, capped at 4: a
						// 320 pixel screen with 30 pixel rows gives 17, capped to 4, so items are
						// 34 apart and top is 145 - 34 = 111.
						if ((spacing = (playAreaHeight - imageHeight * 5) / 10) > 4)
							spacing = 4;
						menu.spacing = spacing + imageHeight;
						menu.top = (playAreaHeight - imageHeight) / 2 - menu.spacing * (menu.visibleCount / 2);
						menu.centerX = playAreaWidth / 2;
						for (int item = 0; item < 5; item++)
						{
							menu.itemIds[item][0] = 3008;
							menu.itemOffsets[item][0][0] = 0;
							menu.itemOffsets[item][0][1] = (item + 2) * imageHeight;
							menu.itemSizes[item][0][1] = imageHeight;
							menu.itemFlags[item] = true;
							// Item 1 is the sound option: 40 pixels of its row plus a 14 pixel
							// icon from row 0 when sound is on or row 1 when off; other items have
							// no icon (id -1).
							if (item == 1)
							{
								// sound item with its on/off icon.
								menu.itemSizes[item][0][0] = 40;
								menu.itemIds[item][1] = 3008;
								menu.itemOffsets[item][1][0] = 0;
								menu.itemOffsets[item][1][1] = imageHeight * (CMainApp.instance.soundOn ? 0 : 1);
								menu.itemSizes[item][1][0] = 14;
								menu.itemSizes[item][1][1] = imageHeight;
							}
							else
							{
								menu.itemSizes[item][0][0] = imageWidth;
								menu.itemIds[item][1] = -1;
								menu.itemOffsets[item][1][0] = 0;
								menu.itemOffsets[item][1][1] = 0;
								menu.itemSizes[item][1][0] = 0;
								menu.itemSizes[item][1][1] = 0;
							}
						}
						// Resets the cursor and motion so the menu always opens on the first item.
						menu.moveDirection = 0;
						menu.cursor = 0;
						menu.previousCursor = 0;
						menu.stepCounter = 0;
						menu.enabled = true;
						mode = 2;
						CMainApp.instance.game.player.inputFlags &= ~0x3f;
						return true;
					}
					
					default:
						return false;
				}
			}
		}
		else if (mode == 2)
		{
			if (type == 0)
			{				
				if (showingHelp)
				{
					// Help takes every press, and key 20 closes it after the pager has seen the
					// key.
					textPanel.handleKey(type, keycode);
					
					if (keycode == 20)
					{
						showingHelp = false;
					}
					
					return true;
				}

				
				int event;
				// Menu event 2 resumes walking, and event 3 acts on the item under the cursor.
				if ((event = menu.handleKey(type, keycode)) == 2)
				{
					mode = 1;
					menu.enabled = false;
				}
				else if (event == 3)
				{
					switch (menu.cursor)
					{
					case 0:
						mode = 1;
						menu.enabled = false;
						break;
					case 1:
						boolean soundOn;
						// Toggles sound and moves the icon's source row offset to 0 or 15.
						CMainApp.setSoundOn(soundOn = !CMainApp.instance.soundOn);
						menu.itemOffsets[1][1][1] = (soundOn ? 0 : 1) * 15;
						break;
						
					case 2:
						textPanel.clearPages();
						textPanel.active = true;
						
						showingHelp = true;
						
						int playAreaWidth = Painter.getWidth();
						int playAreaHeight = Painter.getHeight();
						textPanel.setArea(4, 20 + 4, playAreaWidth - 8, playAreaHeight - 20 - 20 - 8, 4, 4);
						textPanel.setScrollStep(Painter.getFontHeight());
						textPanel.setColor(0xffffff);
						
						// Help is eight pages, text 1301 to 1308.
						final int firstPage = 1301;
						for (int row = firstPage; row < firstPage+8; row ++)
						{
							textPanel.addPage(TextLoader.getPageForOffset(row));
						}
						break;
							
					case 3:
						// Items 3 and 4 both call begin and differ only in the third argument, 1
						// or 2.
						begin(2, 4, 1, true);
						break;

					case 4:
						begin(2, 4, 2, true);
						break;
					}
				}
			}
			else
				return false;
		}
		else if (mode == 5)
		{
			// Type 1 sets a direction bit and type 2 clears it, so scrolling lasts from one to the
			// other while onTick does the moving.
			switch (type)
			{
				case 2:
					switch (keycode)
					{
						case 16: // up
							scrollDirs &= ~1;
							break;
						case 17: // down
							scrollDirs &= ~2;
							break;
						case 14: // left
							scrollDirs &= ~4;
							break;
						case 15: // right
							scrollDirs &= ~8;
							break;
					}
					break;
					
				case 1:
					switch (keycode)
					{
						case 16: // up
							scrollDirs |= 1;
							break;
						case 17: // down
							scrollDirs |= 2;
							break;
						case 14: // left
							scrollDirs |= 4;
							break;
						case 15: // right
							scrollDirs |= 8;
							break;
					}
					break;
					
				
			}
			
			// A press of 13, 20 or 1 returns to walking, and the scroll bits are left as they are.
			if (type == 0)
			{				
				switch (keycode)
				{
					case 13:
					case 20:
					case 1:
					{
						mode = 1;
					}
						break;
				}
			}
		}
		else if (mode == 6)
		{
			// The pager gets each statistics key first; a press of 13 that it does not use leaves
			// through begin.
			if (!textPanel.handleKey(type, keycode))
			{
				if (type == 0)
					if (keycode == 13)
					{
						begin(2, 4, 1, true);
					}
			}
		}
		
		return true;
	}
	
	protected final boolean onClose()
	{
		return true;
	}
	
	protected final boolean onFinish()
	{
		// Phase 1 replaces the current screen with a new MenuScreen and phase 2 with a new
		// PlayScreen, and both return false; any other phase returns true with no change.
		switch (phase)
		{
			case 1:
				CMainApp.currentScreen.close();
				CMainApp.currentScreen = new MenuScreen();
				CMainApp.currentScreen.open();
				break;
					
			case 2:
				CMainApp.currentScreen.close();
				CMainApp.currentScreen = new PlayScreen();
				CMainApp.currentScreen.open();
				break;
				
			default:
				return true;
		}
		return false;
	}
	
}
