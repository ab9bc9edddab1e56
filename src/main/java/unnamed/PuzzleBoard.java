package unnamed;

import javax.microedition.lcdui.Image;

public final class PuzzleBoard {

public static int[] paddleWidths;
public static int difficulty;
public static int[] columnCounts;

public static boolean[] columnDirty; // True = тайл в колонке изменился, перерисовать её
/**
 * Bit 0: a hit turns the tile into the type in bits 3–7, and if that type is the tile itself the
 * tile is fixed. Bit 1: the tile explodes.
 */
public static short[] tileFlags; // Флаги типов тайлов

/**
 * Each layer has 154 cells, 11 columns by 14 rows, indexed row*11 + col. In layer 0, which balls
 * and bullets hit, bits 0–4 hold the type, bit 5 the match highlight and bits 8–12 a hidden item.
 */
public static short[][] cells; // Карта уровня
public static int cellWidth; // Ширина клетки в единицах поля
public static int cellHeight; // Высота клетки

// Шарик
public static int ballCount;
public static int ballSize;
public static int ballHalfSize;
public static int[] ballX;
public static int[] ballY;
public static int[] ballVelX; // Скорость шарика по X
public static int[] ballVelY;
/**
 * 0 means not in play, 1 flying, 2 charged.
 */
public static int[] ballState;
public static int[] ballStuck;
/**
 * Ranges over 0..5 and starts at 2.
 */
public static int[] ballSpeedLevel;

// Координаты шарика в предыдущем кадре
public static int[] ballPrevX;
public static int[] ballPrevY;

public static int paddleX;
public static int paddleY;
public static int paddleHalfWidth; // Половина ширины платформы
public static int ultimateCharge; // Заряд усиленного удара
public static int paddleVelocity; // Скорость платформы

public static int comboStreak; // Счётчик для Combo
public static int lastTileType; // Для Combo

public static byte[] bounceCurve; // Значения синуса для просчёта угла отскока
public static int backgroundId;

public static long nextShotTime; // Время, когда можно отстрелить очередную пулю, в миллисекундах
public static int[] shotX;
public static int[] shotY;
public static int shotSide; // Сторона платформы, с которой вылетит следующая пуля
public static byte[] wobbleTable;
public static boolean holdPressed;
public static short matchCells[]; // Очередь клеток с отложенной обработкой
public static short matchValues[]; // Значения, которые передаются в очередь взрывов вместе с клетками из matchCells
public static int matchHead;
public static int matchTail;
public static long matchDeadline = 99999999L;
public static int matchPhase;
public static int matchAdvanceDelay = 40;
public static int matchFirstDelay = 60;
public static short explodeCells[];
public static short explodeValues[];
public static int explodeHead;
public static int explodeTail;
public static long explodeDeadline = 99999999L;
public static int explodeEnqueueDelay = 1000;
public static int explodeStep = 300;
public static int xStep; // Делитель для перевода координаты X в экранную
public static int yStep; // Делитель для перевода координаты Y в экранную
public static int chargeStep; // Больше 0, когда заряд полон
public static int effectTimers[] = new int[30]; // Время жизни кадра эффекта исчезновения предмета
public static int effectCols[] = new int[30]; // Колонки эффекта исчезновения предмета
public static int effectRows[] = new int[30]; // Ряды
public static boolean noLiveBlocks; // Живых тайлов не осталось

public static int bonusIndex; // Для левлов-бонусов
public static int currentLevel; // Номер текущего уровня

public static boolean inactiveFlag;
public static short targetCells[][]; // Целевая карта уровня, переносится в cells в syncCells
public static boolean bonusLevel; // Бонусный уровень

/**
 * Создаёт пустую карту из четырёх слоёв и помечает все колонки для перерисовки
 */
public static final void resetCells() {
	cells = new short[4][];
	
	for (int i = 0; i < 4; i++)
		cells[i] = new short[154];
	
	for (int i = 0; i < columnDirty.length; i++)
		columnDirty[i] = true;
}

/**
 * Сравнивает видимую карту с целевой.
 *
 * drop == true — копирует отличающиеся клетки из targetCells в cells и возвращает true. drop == false — возвращает true, если есть отличия, ничего не меняя.
 */
public static final boolean syncCells(int level, boolean drop) {
	SequencePlayer.advance();
	
	// Only rows 0–8 are compared. With drop the result is true even when nothing differed.
	for (int layer = 0; layer < targetCells.length; layer++)
		for (int r = 0; r < 9; r++)
			for (int col = 0; col < 11; col++)
				if (cells[layer][(r * 11) + col] != targetCells[layer][(r * 11) + col]) {
					if (drop) {
						cells[layer][(r * 11) + col] = targetCells[layer][(r * 11) + col];
						columnDirty[col] = true;
					}
					
					if (!drop) return true;
				}
					
	if (drop)
		return true;
	
	return false;
}

/**
 * Возвращает true, если на карте ещё есть тайлы
 */
public static final boolean hasLiveBlocks() {
	if (bonusLevel) { // В бонусном уровне решает состояние GenieGame
		if (GenieGame.lives > 0 && !GenieGame.gameOver)
			return true;
		
		return false;
	}
	
	if (GenieGame.active)
		return true;
	
	// Only layers 0 and 1 are scanned, so cells needs at least two layers; fixed tiles do not
	// count as live.
	for (int layer = 0; layer < 2; layer++)
		for (int i = 0; i < 11 * 14; i++)
			if (cells[layer][i] > 0 && !isFixedTile(cells[layer][i] & 0x1f)) // Нашёлся тайл, который не является неподвижным
				return true;
	
	return false;
}

/**
 * Вернёт true, если уровень закончен
 */
public static final boolean isLevelComplete() {
	// Если на экране есть хотя бы какие-то тайлы, то уровень ещё не окончен
	if (hasLiveBlocks()) {
		return false;
	} else
		// Если ещё летают шарики, уровень не окончен
		for (int i = 0; i < ballCount; i++) {
			if (ballState[i] != 0)
				return false;
		}
	
	// While lives or balls in play remain, a bonus level ends only when LaunchAnimation.update() says
	// so.
	if (bonusLevel && (Game.paddleLives != 0 || Game.ballsInPlay != 0)) {
		return LaunchAnimation.update();
	} else
		return true;
}

/**
 * Загружаем левел из файла
 */
public static final void loadLevel(int n) {
	ResourceArchive.debugMode = true;
	ballPrevX = new int[ballCount];
	ballPrevY = new int[ballCount];
	ballX = new int[ballCount];
	ballY = new int[ballCount];
	ballStuck = new int[ballCount];
	ballSpeedLevel = new int[ballCount];
	ballVelX = new int[ballCount];
	ballVelY = new int[ballCount];
	ballState = new int[ballCount];
	ultimateCharge = 0;
	chargeStep = 0;
	ResourceArchive.openByName("levels.set");
	
	if (tileFlags == null) { // Если дефайны ещё не распарсены — распарсим и запишем в массив
		byte defines;
		// Entries start at index 1, so type 0 (empty cell) keeps flags 0. The count is read as a
		// signed byte.
		tileFlags = new short[(defines = ResourceArchive.readByte()) + 1];
		
		for (int i = 1; i <= defines; i++) {
			tileFlags[i] = (short)ResourceArchive.readUnsignedByte();
		}
	} else { // А раз дефайны уже есть — то просто пропустим их
		ResourceArchive.skipBytes(ResourceArchive.readByte());
	}
	
	// Переходим к данным уровня по таблице смещений
	ResourceArchive.skipBytes(n * 2);
	// The offset table has 51 two-byte entries (levels 0–50), and each offset counts from the
	// table's end. For n = 3: skip 6 bytes, read entry 3, then skip the 94 bytes of entries 4–50
	// plus the offset.
	ResourceArchive.skipBytes(((50 - n) * 2) + ResourceArchive.readUnsignedShort());
	
	// Level 50 still consumes its background byte but keeps the previous backgroundId.
	if (n == 50)
		ResourceArchive.readByte();
	
	backgroundId = (n == 50) ? backgroundId : ResourceArchive.readByte(); // Номер картинки уровня
	ResourceArchive.readByte();
	byte layerCount = ResourceArchive.readByte();
	short itemCount = ResourceArchive.readShort();
	ResourceArchive.readByte();
	byte genieFlag = ResourceArchive.readByte();
	ResourceArchive.skipBytes(21);
	cells = new short[layerCount][];
	
	for (int i = 0; i < layerCount; i++)
		cells[i] = new short[154];
	
	targetCells = new short[layerCount][];
	
	for (int l = 0; l < layerCount; l++) {
		targetCells[l] = new short[154];
	}
	
	// Each item places a stack of layers at one cell.
	for (int item = 0; item < itemCount; item++) {
		byte itemX = ResourceArchive.readByte(); // X тайла
		byte itemY = ResourceArchive.readByte(); // Y тайла
		byte itemLayers = ResourceArchive.readByte(); // Сколько в тайле слоёв
		
		for (byte layer = 0; layer < itemLayers; layer++) {
			short cell;
			
			// Bit 0x40 marks a two-byte cell: the flag is removed and the next byte becomes the
			// high byte. Bytes 0x45, 0x03 give 0x0305: tile type 5, hidden item 3.
			if (((cell = (short) ResourceArchive.readUnsignedByte()) & 0x40) > 0)
				cell = (short) (cell - 0x40 + (ResourceArchive.readUnsignedByte() << 8));
			
			// Only the target map is filled; cells stays empty until syncCells with drop copies
			// it.
			targetCells[layer][(itemY * 11) + itemX] = cell;
		}
	}
	
	ResourceArchive.closeAndReset();
	
	for (int col = 0; col < columnDirty.length; col++)
		columnDirty[col] = true;
	
	bonusLevel = false;
	
	// Если номер левела кратен 10, то он — бонус
	if ((n + 1) % 10 == 0) {
		// Levels 9, 19, 29, 39 and 49 are bonus levels, with bonusIndex 0–4.
		bonusLevel = true;
		bonusIndex = n / 10;
	}
	
	if (n == 50)
		bonusLevel = false;
	
	if (Game.boardImage == null)
		Game.boardImage = Image.createImage(128, 160);
	
	Game.boardImage
	.getGraphics()
	.drawImage(
			GameView.loadImage(new StringBuffer().append("back_").
			append(backgroundId).
			append(".png").toString(), ""), 0, 0, 0);
	System.gc();
	
	if (!RoundController.active)
		Game.loadBlockImages(backgroundId);
	
	if (genieFlag == 0)
		GenieGame.active = false;
	else
		GenieGame.reset(bonusLevel);
	
	if (ResourceArchive.openByName("level" + (n + 1) + ".hlb")) {
		short pairsCount = ResourceArchive.readShort();
		ResourceArchive.readShort();
		SequencePlayer.altPattern = new short[pairsCount];
		
		for (int pair = 0; pair < pairsCount; pair++) {
			SequencePlayer.altPattern[pair] = ResourceArchive.readShort();
		}
	} else {
		SequencePlayer.altPattern = SequencePlayer.defaultPattern;
	}
	
	if (ResourceArchive.openByName(new StringBuffer("appear").append(TimerUtil.nextRandom() % 20).append(".hlb").toString())) {
		short pairsCount = ResourceArchive.readShort();
		ResourceArchive.readShort();
		SequencePlayer.scratch = new short[pairsCount];
		
		for (int pair = 0; pair < pairsCount; pair++) {
			SequencePlayer.scratch[pair] = ResourceArchive.readShort();
		}
	} else {
		SequencePlayer.scratch = SequencePlayer.defaultPattern;
	}
	
	currentLevel = n;
	ResourceArchive.debugMode = false;
}

/**
 * Создание левела с нуля
 */
public static final void initGame(int balls, int pixelWidth, int pixelHeight, int level) {
	// Allocated on the first call and again after releaseArrays; loadLevel needs columnDirty.
	if (shotX == null) {
		shotX = new int[10];
		shotY = new int[10];
		columnDirty = new boolean[11];
		columnCounts = new int[11];
		paddleWidths = new int[3];
		// These are half widths: full paddles of 17000, 26000 and 35000 units on a field 100000
		// wide.
		paddleWidths[0] = 8500;
		paddleWidths[1] = 13000;
		paddleWidths[2] = 17500;
	}
	
	difficulty = 2;
	
	if (bounceCurve == null) {
		bounceCurve = new byte[]{
				45, 48, 52, 56, 60, 63, 66, 70, 73, 76,
				78, 81, 84, 86, 88, 90, 92, 93, 95, 96,
				97, 98, 99, 99, 99, 100, 99, 99, 99, 98,
				97, 96, 95, 93, 92, 90, 88, 86, 84, 81,
				78, 76, 73, 70, 66, 63, 60, 56, 52, 48};
	}
	
	// Must come before loadLevel, which sizes the ball arrays by ballCount.
	ballCount = balls;
	lastTileType = 0;
	comboStreak = 0;
	loadLevel(level);
	// 11 columns of 9090 cover the 100000-wide field.
	cellWidth = 9090; // Ширина тайла
	cellHeight = 8000; // Высота тайла
	xStep = 100000 / pixelWidth;
	yStep = 130000 / pixelHeight;
	paddleHalfWidth = paddleWidths[1];
	catchMargin = 12000;
	ballSize = 6400;
	ballHalfSize = ballSize / 2;
	paddleX = 50000; // Стартовая координата платформы по X
	paddleY = 111000; // Стартовая координата платформы по Y
	paddleVelocity = 0; // Стартовая скорость платформы
	initMatchQueue();
	initExplodeQueue();
}

/**
 * After this, initGame rebuilds the shared arrays and loadLevel parses the flag table again.
 */
public static final void releaseArrays() {
	ballPrevX = null;
	ballPrevY = null;
	ballX = null;
	ballY = null;
	ballStuck = null;
	ballSpeedLevel = null;
	ballVelX = null;
	ballVelY = null;
	ballState = null;
	SequencePlayer.altPattern = null;
	SequencePlayer.scratch = null;
	bounceCurve = null;
	tileFlags = null;
	cells = null;
	targetCells = null;
	shotX = null;
	shotY = null;
	columnDirty = null;
	paddleWidths = null;
	matchCells = null;
	matchValues = null;
	explodeCells = null;
	explodeValues = null;
}

/**
 * Увеличить скорость шариков, постепенно
 */
public static final void accelerateBalls() {
	for (int i = 0; i < ballCount; i++) {
		if (ballState[i] != 0 && ballSpeedLevel[i] < 5) {
			// Integer rounding means the two steps do not undo each other: 100 becomes 110, then
			// 99 after decelerateBalls.
			ballVelX[i] = (ballVelX[i] * 11) / 10;
			ballVelY[i] = (ballVelY[i] * 11) / 10;
			ballSpeedLevel[i]++;
		}
	}
}

/**
 * Уменьшить скорость шариков, постепенно
 */
public static final void decelerateBalls() {
	for (int i = 0; i < ballCount; i++) {
		if (ballState[i] != 0 && ballSpeedLevel[i] > 0) {
			ballVelX[i] = (ballVelX[i] * 9) / 10;
			ballVelY[i] = (ballVelY[i] * 9) / 10;
			ballSpeedLevel[i]--;
		}
	}
}

/**
 * Пробуем запустить шарик. Вернет false, если живых тайлов нет или все шарики уже в игре
 */
public static final boolean spawnBall() {
	if (!PuzzleBoard.hasLiveBlocks())
		return false;
	
	for (int i = 0; i < ballCount; i++)
		if (ballState[i] == 0) {
			ballState[i] = 1; // Нарисуем шарик
			ballX[i] = paddleX; // Ставим на позицию, где платформа
			ballY[i] = paddleY - ballHalfSize;
			ballStuck[i] = 0; // Не приклеен
			ballSpeedLevel[i] = 2;
			// The launch angle depends on the time through wobbleTable. vy is held at -60 or
			// faster, so the ball always leaves upward.
			ballVelX[i] = 4 * PuzzleBoard.wobbleTable[(int) (TimerUtil.getElapsed() / 100L % PuzzleBoard.wobbleTable.length)] - 200; // "Угловая скорость" по X
			ballVelY[i] = -2 * PuzzleBoard.wobbleTable[(int) (TimerUtil.getElapsed() / 50L % PuzzleBoard.wobbleTable.length)]; // "Угловая скорость" по Y
			if (PuzzleBoard.ballVelY[i] > -60) PuzzleBoard.ballVelY[i] = -60;
			Game.crosshairShown = false;
			return true;
		}
	
	return false;
}

public static final void queueEffect(int index) {
	int col = index % 11; // Колонка, в которой лежит тайл
	int row = index / 11; // Ряд, в котором лежит тайл
	
	// Each slot is busy for 20 frames. When all 30 are busy the effect is skipped, and so is the
	// later layer drop for that cell.
	for (int i = 0; i < effectTimers.length; i++)
		if (effectTimers[i] == 0) {
			effectTimers[i] = 20;
			effectCols[i] = col;
			effectRows[i] = row;
			return;
		}
}

/**
 * Главный метод, в котором проворачивается значительная часть игры (отпрыгивание от ракетки/стен/блочков)
 */
public static final void updateGame(boolean bl, boolean br, boolean charge, boolean release) {
	noLiveBlocks = !hasLiveBlocks();
	
	long now = TimerUtil.getElapsed();
	
	int targetY = 111000; // Целевая высота платформы
	
	if (FallingItems.active[17])
		targetY -= (100 * PuzzleBoard.wobbleTable[(int) (now / 50L % PuzzleBoard.wobbleTable.length)]);
	
	// The paddle moves 30% of the remaining distance toward its target each frame.
	paddleY += (targetY - paddleY) * 3 / 10;
	
	boolean t;
	
	if (FallingItems.active[15]) {
		t = bl;
		bl = br;
		br = t;
	}
	
	if (FallingItems.active[10]) { // Платформа не управляется и останавливается
		bl = false;
		br = false;
		paddleVelocity = 0;
	}
	
	paddleHalfWidth = paddleWidths[1];
	
	if (FallingItems.active[6])
		paddleHalfWidth = paddleWidths[2];
	else if (FallingItems.active[16])
		paddleHalfWidth = paddleWidths[0];
	
	// Both directions together act as the charge button. The button held with a single direction
	// is ignored, and the direction wins.
	if ((bl && br) || charge) {
		if (bl != br) charge = false;
		else {
			br = bl = false;
			charge = true;
		}
	}
	
	if (Game.ballsInPlay == 0) charge = false;
	holdPressed = charge;
	
	if (!FallingItems.active[0])
		if (Game.activeSide == 2) charge = false;
	
	for (int shotEffect = 0; shotEffect < effectTimers.length; shotEffect++) {
		if (effectTimers[shotEffect] > 0) {
			effectTimers[shotEffect]--;
			
			if (effectTimers[shotEffect] == 0) {
				int effectCellIndex = effectRows[shotEffect] * 11 + effectCols[shotEffect]; // Номер клетки с эффектом
				int dropped = 0;
				
				// This reads layers 0–3, so the level needs four layers here. One bottom-up pass
				// cascades: layers [0, A, B, 0] become [A, B, 0, 0] with dropped = 2.
				for (int cellLayer = 0; cellLayer < 3; cellLayer++)
					if (cells[cellLayer][effectCellIndex] == 0 &&
							cells[cellLayer + 1][effectCellIndex] != 0) {
						cells[cellLayer][effectCellIndex] = cells[cellLayer + 1][effectCellIndex];
						cells[cellLayer + 1][effectCellIndex] = 0;
						columnDirty[effectCols[shotEffect]] = true;
						dropped++;
					}
				
				if (dropped > 0)
					Game.setBlockAnim(effectCols[shotEffect], effectRows[shotEffect], dropped);
			}
		}
	}
	
	processMatchQueue();
	processExplodeQueue();
	SequencePlayer.advance();
	
	// Перемещение шариков и ракетки
	boolean shotDone = false;
	int substeps = 6; // Число подшагов за кадр
	
	for (; substeps > 0; substeps--) {
		// Charge grows 36 per substep and caps at 1000 after 28 substeps, about 5 frames;
		// releasing drains 56 per substep. A top hit launches a charged ball only above 990, and
		// every top hit resets the charge.
		if (charge && chargeStep >= 0) {
			ultimateCharge += 36;
			chargeStep = 0;
			
			if (ultimateCharge > 1000) {
				chargeStep = 4;
				ultimateCharge = 1000;
			}
		} else {
			if (chargeStep < 0)
				chargeStep += 4;
			else
				chargeStep = 0;
			
			ultimateCharge -= 56;
			
			if (ultimateCharge < 0) ultimateCharge = 0;
		}
		
		for (int bPos = 0; bPos < shotX.length; bPos++) { // Перемещение пуль
			// shotX == 0 marks a free slot. Bullets rise 2000 units per substep and test only rows
			// 0–12 and columns 0–10; one fired at the right wall flies past the board.
			if (shotX[bPos] > 0) {
				int cellRow = shotY[bPos] / cellHeight;
				
				if (cellRow < 13 && shotX[bPos] / cellWidth < 11) {
					int cellIndex = cellRow * 11 + (shotX[bPos] / cellWidth);
					
					if ((cells[0][cellIndex] & 0x1f) > 0) {
						shotX[bPos] = 0;
						hitCell(-2, cellIndex);
					}
				}
				
				shotY[bPos] -= cellHeight / 4;
				
				if (shotY[bPos] < 0) shotX[bPos] = 0;
			} else {
				// At most one bullet per frame and one per 400 ms, alternating between the left
				// and right paddle edges.
				if (!(FallingItems.active[4] && !shotDone))
					continue;
				
				if (nextShotTime >= TimerUtil.getElapsed())
					continue;
				
				Game.gunAnimBits = shotSide + 1;
				shotDone = true;
				shotX[bPos] = paddleX - paddleHalfWidth + shotSide * 2 * paddleHalfWidth;
				shotY[bPos] = paddleY;
				nextShotTime = TimerUtil.getElapsed() + 400L;
				shotSide ^= 1;
			}
		}
		
		if (!bl || !br) {
			// With difficulty 2 the paddle gains 36 per substep up to 1500. Reversing first brakes
			// by an extra 100 while the old speed still exceeds 60.
			if (bl) {
				if (paddleVelocity > 60)
					paddleVelocity -= 100;
				
				paddleVelocity -= (10 + 13 * difficulty);
				
				if (paddleVelocity < -500 + (-500 * difficulty))
					paddleVelocity = -500 + (-500 * difficulty);
			} else if (br) {
				if (paddleVelocity < -60)
					paddleVelocity += 100;
				
				paddleVelocity += (10 + 13 * difficulty);
				
				if (paddleVelocity > 500 + (500 * difficulty))
					paddleVelocity = 500 + (500 * difficulty);
			} else {
				paddleVelocity = (paddleVelocity * 85) / 100;
			}
		}
		
		paddleX += paddleVelocity;
		
		// Если платформа приперлась к стенке
		if (paddleX - paddleHalfWidth < 0) {
			// The paddle is kept inside 0..100000 and bounces back at 30% speed.
			paddleX = paddleHalfWidth;
			paddleVelocity = -(paddleVelocity * 3 / 10);
		}
		
		if (paddleX + paddleHalfWidth > 100000) {
			paddleX = 100000 - paddleHalfWidth;
			paddleVelocity = -(paddleVelocity * 3 / 10);
		}
		
		// Перемещение шариков
		for (int bPos1 = 0; bPos1 < ballCount; bPos1++) {
			if (ballState[bPos1] == 0)
				continue;
			
			// A stuck ball rides the paddle at the offset kept in ballPrevX/ballPrevY. It leaves
			// when the sticky item ends or release is pressed.
			if (ballStuck[bPos1] == 1) {
				ballX[bPos1] = paddleX + ballPrevX[bPos1];
				ballY[bPos1] = paddleY + ballPrevY[bPos1];
				
				if (!FallingItems.active[2] || release) {
					ballStuck[bPos1] = 0;
				} else continue;
			}
			
			ballPrevX[bPos1] = ballX[bPos1];
			ballPrevY[bPos1] = ballY[bPos1];
			if (FallingItems.active[18]) // Случайное ускорение по X
				ballVelX[bPos1] += (TimerUtil.nextRandom() % 32) - 16;
			if (ballVelX[bPos1] == 0)
				ballVelX[bPos1] = 1;
			if (ballVelY[bPos1] == 0)
				ballVelY[bPos1] = 1;
			
			ballX[bPos1] += (4 * ballVelX[bPos1]);
			ballY[bPos1] += (4 * ballVelY[bPos1]);
			
			// Если шарик приперся к стене
			if ((ballX[bPos1] - ballHalfSize < 0 && ballVelX[bPos1] < 0) || (ballX[bPos1] + ballHalfSize > 100000 && ballVelX[bPos1] > 0)) {
				ballVelX[bPos1] = -ballVelX[bPos1];
				
				// A charged ball loses its charge on walls and the ceiling, and its doubled
				// vertical speed is halved back.
				if (ballState[bPos1] == 2) {
					ballVelY[bPos1] /= 2;
					ballState[bPos1] = 1;
				}
			}
			
			// Если шарик приперся к потолку
			if (ballY[bPos1] < 0) {
				ballY[bPos1] = 0;
				ballVelY[bPos1] = -ballVelY[bPos1];
				
				if (ballState[bPos1] == 2) {
					ballVelY[bPos1] /= 2;
					ballState[bPos1] = 1;
				}
			}
			
			// Если шарик приперся к ракетке
			if (ballY[bPos1] + ballHalfSize > paddleY) {
				int ballCX = ballX[bPos1]; // Центр шарика по X
				
				if (ballCX < paddleX + paddleHalfWidth && ballCX > paddleX - paddleHalfWidth && ballVelY[bPos1] > 0) {
					// Если шарик попал по верху ракетки
					if (ballY[bPos1] - ballHalfSize < paddleY) {
						// Индекс в таблице отскока по месту удара о ракетку
						int k = (ballCX - paddleX) * bounceCurve.length / (2 * paddleHalfWidth) + bounceCurve.length / 2;
						// The strict bounds above keep k in 1..49. With half width 13000 and a hit
						// 6500 right of centre: 6500*50/26000 = 12, so k = 37, the curve gives 84,
						// vy = -168 and vx = 4*(6500*50/13000) = 100. A centre hit gives k = 25,
						// vy = -200, vx = 0.
						ballVelY[bPos1] = -2 * bounceCurve[k];
						ballVelX[bPos1] = 4 * ((ballCX - paddleX) * bounceCurve.length / paddleHalfWidth);
						
						// Учитываем уровень скорости шарика
						if (ballSpeedLevel[bPos1] != 2) {
							// Speed level 2 is neutral; the factor is (8 + level)/10, from 0.8 at
							// level 0 to 1.3 at level 5.
							ballVelY[bPos1] = (ballVelY[bPos1] * (8 + ballSpeedLevel[bPos1])) / 10;
							ballVelX[bPos1] = (ballVelX[bPos1] * (8 + ballSpeedLevel[bPos1])) / 10;
						}
						
						// With no live tiles left the ball is taken off at the paddle and counted
						// back as a life.
						if (noLiveBlocks) { // Тайлов не осталось — шарик убирается
							ballState[bPos1] = 0;
							Game.paddleLives++;
						} else if (FallingItems.active[2]) { // Шарик прилипает
							ballStuck[bPos1] = 1;
							ballPrevX[bPos1] = ballX[bPos1] - paddleX;
							ballPrevY[bPos1] = ballY[bPos1] - paddleY;
						} else if (ultimateCharge > 990) { // Полный заряд
							ballVelY[bPos1] *= 2;
							ballState[bPos1] = 2;
							
							for (int i = 0; i < 6; i++) {
								Game.trailX[bPos1][i] = 0;
								Game.trailY[bPos1][i] = 0;
							}
							
							FallingItems.active[0] = false;
						}
						
						Game.paddleHit = true;
						SoundManager.requestPlay(0, 1);
						TimerUtil.vibrate(30);
						ultimateCharge = 0;
					}
					// Стукнуло по боку
					else if (ballY[bPos1] - ballHalfSize < paddleY + catchMargin &&
							((ballVelX[bPos1] > 0 && ballCX < paddleX) || (ballVelX[bPos1] < 0 && ballCX > paddleX))) {
						// Side hit: the ball is within catchMargin below the paddle top and moving
						// toward its centre.
						ballVelX[bPos1] = -ballVelX[bPos1];
					}
				} else if (FallingItems.active[8] && ballVelY[bPos1] > 0) {
					// Item 8 saves one ball that misses the paddle, then is used up.
					ballVelY[bPos1] = -ballVelY[bPos1];
					FallingItems.active[8] = false;
				}
			}
			
			int cell;
			
			if ((cell = bounceOffCells(bPos1)) >= 0 && cells[0][cell] > 0) {
				noLiveBlocks = !hasLiveBlocks();
				hitCell(bPos1, cell);
			}
			
			if (ballY[bPos1] > 130000) {
				ballState[bPos1] = 0;
				int ballsLeft;
				
				for (ballsLeft = 0; ballsLeft < ballCount; ballsLeft++)
					if (ballState[ballsLeft] != 0)
						ballsLeft = 100;
				
				// The scan sets 100 to stop early, so a value under 100 means no ball is left in
				// play.
				if (ballsLeft < 100) {
					TimerUtil.vibrate(180);
					FallingItems.reset();
					lastTileType = 0;
					Game.nextFireTime = TimerUtil.getElapsed() + 1500L;
				}
			}
		}
	}
}

/**
 * возвращает true, если тип tile неподвижный (флаг 1 и ссылается сам на себя)
 */
public static final boolean isFixedTile(int tile) {
	if ((tileFlags[tile] & 1) > 0)
		if (((tileFlags[tile] & 248) >> 3) == tile)
			return true;
	
	return false;
}

/**
 * возвращает true, если тип tile при ударе превращается в другой тип
 */
public static final boolean isMovableTile(int tile) {
	if ((tileFlags[tile] & 1) > 0)
		if (((tileFlags[tile] & 248) >> 3) != tile)
			return true;
	
	return false;
}

/**
 * Попробуем ударить тайл по индексу cell шариком с индексом ball
 */
public static final boolean hitCell(int ball, int cell) {
	int tile;
	boolean result = false;
	
	// Three outcomes. A movable tile hit by a normal ball changes type. A fixed tile, or a tile
	// with flag bit 0 that a normal ball hits, stays and only takes the charge from a charged
	// ball. Everything else is destroyed, including movable tiles hit by a charged ball, a bullet
	// or the explosion queue.
	if ((tile = cells[0][cell] & 0x1f) == 0) // tile — это тайл на клетке
		return false;
	
	// тайл превращается в другой тип
	if (isMovableTile(tile) && ball >= 0 && ballState[ball] != 2) {
		// Keeps bits 5 and up (highlight and hidden item) and takes the new type from flag bits
		// 3–7; flags 0x19 turn the tile into type 3.
		cells[0][cell] &= 0xffe0;
		cells[0][cell] += (tileFlags[tile] >> 3) & 0x1f;
		columnDirty[cell % 11] = true;
		SoundManager.requestPlay(0, 1);
	}
	// тайл не разрушается: по нему бьёт незаряженный шарик, или тайл неподвижный
	else if ((tileFlags[tile] & 1) != 0 && ((ball >= 0 && ballState[ball] != 2) || PuzzleBoard.isFixedTile(tile))) {
		// если лупит заряженный
		if (ball >= 0 && ballState[ball] == 2) {
			ballState[ball] = 1;
			ballVelY[ball] /= 2;
		}
		
		SoundManager.requestPlay(0, 1);
	} else {
		// если лупит не заряженный
		if (ball >= 0 && ballState[ball] != 2)
			Game.pendingScore += 50;
		else
			Game.pendingScore += 100;
		
		// Если тайл взрывается при попадании
		if ((tileFlags[tile] & 2) > 0) {
			// Если это не повторный удар по центру уже запущенного взрыва
			if (ball != -1) {
				// The queued centre of a blast (-1) does not blast again, while queued neighbours
				// (-2) and any other hitter start a new blast; this is how explosive tiles chain.
				short col = (short) (cell % 11); // Колонка, в которой находится клетка с тайлом
				int exploded = 0; // Количество взорванных тайлов
				int xS = -1, xE = 1;
				
				if (col == 0) xS = 0;
				if (col == 10) xE = 0;
				
				enqueueMatch((short) cell, (short) -1); // Отложенно выжигается
				
				// Вокруг
				for (short y = -1; y <= 1; y++)
					for (short x = (short) xS; x <= xE; x++) {
						short neighbor;
						
						if ((neighbor = (short) (cell + (y * 11) + x)) >= 0 && neighbor < 154) // neighbor — соседняя клетка
							if ((cells[0][neighbor] & 0x1f) > 0) // он не пустой
								if (!PuzzleBoard.isFixedTile(cells[0][neighbor] & 0x1f)) // он не неподвижный
									if (col + x < 11) // он — не дальше границы уровня
										if (neighbor != cell) { // если эта клетка не сама с собой
											enqueueMatch(neighbor, (short) -2); // Отложенно проверяется
											exploded++;
										}
					}
						
				scheduleExplosion(exploded);
			}
		}
		
		// Если тайл не взрывной, или удар не шариком, или шарик заряженный
		if (!(ball >= 0 && (tileFlags[tile] & 2) != 0 && ballState[ball] != 2)) {
			// This removal is skipped only for an explosive tile hit by an uncharged ball. That
			// tile stays until the queue hits it again as -1. A hidden item in bits 8–12 drops at
			// the cell's coarse position (column*10 + 5, row*7).
			if ((cells[0][cell] & 0x1f00) > 0) // В тайле спрятан предмет
				FallingItems.spawn((cell % 11) * 10 + 5, (cell / 11) * 7, (cells[0][cell] & 0x1f00) >> 8); // Выбросили предмет
			
			cells[0][cell] = 0; // Стираем старый тайл
			Game.bonusPoints++; // +1 к числу разбитых тайлов
			
			if (lastTileType == tile) // Если старый тайл был таким же, как и новый
				addCombo(cell);
			else { // Если разные, то начинаем новый счётчик и обнуляем комбо
				lastTileType = tile;
				comboStreak = 0;
			}
			
			queueEffect(cell); // Эффект исчезновения
			Game.addExplosionAtCell(cell);
			SoundManager.requestPlay(0, 1);
			TimerUtil.vibrate(60); // Тактильный отклик
			result = true;
			columnDirty[cell % 11] = true;
		}
	}
	
	return result;
}

private static final void addCombo(int cell) {
	// The first repeat shows X2 at once. Each hit adds 10 × streak, and SaveGame.count keeps the
	// best streak.
	comboStreak++;
	if (comboStreak == 1) comboStreak = 2;
	if (comboStreak > SaveGame.count) SaveGame.count = comboStreak;
	Game.pendingScore += 10 * comboStreak;
	int col = cell % 11;
	int row = cell / 11;
	Game.addPopup(new StringBuffer().append("X").append(comboStreak).toString(), 6 + (col * 10) + 5, 18 + (row * 7));
}

/**
 * Очередь клеток с отложенной обработкой.
 * matchCells[i]  — номер клетки, -1 — конец очереди
 * matchValues[i] — значение, которое передаётся в очередь взрывов (0 — не передавать)
 */
public static final void initMatchQueue(){
	matchCells = new short[20];
	matchValues = new short[20];
	// Every slot starts empty, so cell 0 is not taken for one already queued.
	for (int i = 0; i < matchCells.length; i++)
		matchCells[i] = -1;
	matchHead = 0;
	matchTail = 0;
}

/**
 * Rejects a cell already in any of the 20 slots. The slot after head is then set to -1 to mark the
 * queue's end.
 */
public static final void enqueueMatch(short cell, short value) {
	for (int i = 0; i < 20; i++) {
		if (matchCells[i] == cell)
			return;
	}
	
	// Записать запись в очередь
	matchCells[matchHead] = cell;
	matchValues[matchHead] = value;
	matchHead++;
	
	if (matchHead >= matchCells.length)
		matchHead = 0;
	
	matchCells[matchHead] = -1;
	matchValues[matchHead] = 0;
	long now;
	
	// The deadline is pulled in only when it lies more than 10 s ahead, that is, when the queue is
	// idle; a busy queue keeps its pace.
	if ((now = TimerUtil.getElapsed()) + 10000L < matchDeadline)
		matchDeadline = now + matchFirstDelay;
}

/** Обработка очереди отложенных клеток: сначала подсветка, затем передача в очередь взрывов */
public static final void processMatchQueue() {
	long now;
	
	// Each entry takes two steps: a highlight after 60 ms, then, 60 ms later, the highlight is
	// cleared, the value forwarded and the queue advanced, with 40 ms to the next entry.
	// Non-explosive tiles also get bit 0x4000, which stays set.
	if ((now = TimerUtil.getElapsed()) > matchDeadline) {
		if (matchPhase == 0) {
			if (matchCells[matchTail] != -1) {
				if (cells[0][matchCells[matchTail]] != 0) {
					if ((tileFlags[cells[0][matchCells[matchTail]] & 0x1f] & 0x2) > 0)
						cells[0][matchCells[matchTail]] |= 32;
					else
						cells[0][matchCells[matchTail]] |= 0x4020;
					
					columnDirty[matchCells[matchTail] % 11] = true;
				}
				
				matchDeadline = now + matchFirstDelay;
				matchPhase = 1;
			} else
				matchDeadline = now + 9999999L;
		} else {
			if (matchCells[matchTail] != -1) {
				cells[0][matchCells[matchTail]] &= ~32;
				columnDirty[matchCells[matchTail] % 11] = true;
				
				if (matchValues[matchTail] != 0)
					enqueueExplosion(matchCells[matchTail], matchValues[matchTail]);
				
				matchCells[matchTail] = -1;
				matchValues[matchTail] = 0;
			}
			
			matchTail++;
			
			if (matchTail >= matchCells.length)
				matchTail = 0;
			
			matchDeadline = now + matchAdvanceDelay;
			matchPhase = 0;
		}
	}
}

public static final void initExplodeQueue() {
	explodeCells = new short[25];
	explodeValues = new short[25];
	// Every slot starts empty, so cell 0 is not taken for one already queued.
	for (int i = 0; i < explodeCells.length; i++)
		explodeCells[i] = -1;
	explodeValues[0] = -1;
	explodeHead = 0;
	explodeTail = 0;
}

public static final void scheduleExplosion(int exploded) {
	long now;
	// Pulls the first blast to now + 300 ms per queued neighbour if that is sooner; with no
	// neighbours it is due at once.
	if ((now = TimerUtil.getElapsed()) + exploded * explodeStep < explodeDeadline)
		explodeDeadline = now + exploded * explodeStep;
}

public static final void enqueueExplosion(short cell, short val) {
	// Empty cells and cells already queued are ignored.
	if ((cells[0][cell] & 0x1f) == 0) return;
	
	for (int i = 0; i < 25; i++) {
		if (explodeCells[i] == cell)
			return;
	}
	
	explodeCells[explodeHead] = cell;
	explodeValues[explodeHead] = val;
	explodeHead++;
	
	if (explodeHead >= explodeCells.length)
		explodeHead = 0;
	
	explodeCells[explodeHead] = -1;
	explodeValues[explodeHead] = -1;
	long now;
	
	if ((now = TimerUtil.getElapsed()) + 10000L < explodeDeadline)
		explodeDeadline = now + explodeEnqueueDelay;
}

public static final void processExplodeQueue() {
	long now;
	// One cell is hit every 300 ms. The stored value, -1 or -2, is passed as the ball index, so it
	// counts as a non-ball hit.
	if ((now = TimerUtil.getElapsed()) > explodeDeadline) {
		if (explodeCells[explodeTail] != -1) {
			PuzzleBoard.hitCell(explodeValues[explodeTail], explodeCells[explodeTail]);
			explodeCells[explodeTail] = -1;
			explodeValues[explodeTail] = -1;
			explodeTail++;
			if (explodeTail >= explodeCells.length) explodeTail = 0;
			PuzzleBoard.explodeDeadline = now + explodeStep;
		} else PuzzleBoard.explodeDeadline = now + 9999999L;
	}
}

/**
 * Отскок шарика от тайлов
 */
public static final int bounceOffCells(int ball) {
	// Только для активного шарика
	if (ballState[ball] > 0) {
		int cx[] = new int[4]; // Номера колонок проверяемых точек
		int cy[] = new int[4];
		int cellIndex[] = new int[4];
		int tiles[] = new int[4];
		cx[0] = ballX[ball] / cellWidth; // Верхняя точка шарика
		cy[0] = (ballY[ball] - ballHalfSize) / cellHeight;
		cx[1] = (ballX[ball] - ballHalfSize) / cellWidth; // Левая точка
		cy[1] = ballY[ball] / cellHeight;
		cx[2] = (ballX[ball] + ballHalfSize) / cellWidth; // Правая точка
		cy[2] = cy[1];
		cx[3] = cx[0];
		cy[3] = (ballY[ball] + ballHalfSize) / cellHeight; // Нижняя точка
		int ballCollision = 0, collisionIndex = -1;
		
		for (int j = 0; j < 4; j++) {
			// Rows 13 and below count as empty. When several points hit, the last one checked
			// (bottom, then right, left, top) gives the returned cell.
			cellIndex[j] = (cy[j] * 11) + cx[j]; // Индекс клетки
			tiles[j] = (cy[j] < 13 && cx[j] < 11) ? (PuzzleBoard.cells[0][cellIndex[j]] & 0x1F) : 0; // Тайл в клетке, 0 — если клетка за пределами поля
			
			if (tiles[j] > 0) {
				ballCollision++;
				collisionIndex = cellIndex[j];
			}
		}
		
		// Шарик попал по тайлу
		if(ballCollision > 0) {
			// Незаряженный шарик или неподвижный тайл — шарик отскакивает
			if (ballState[ball] != 2 || PuzzleBoard.isFixedTile(PuzzleBoard.cells[0][collisionIndex] & 0x1F)) {
				// A charged ball passes through breakable tiles without bouncing. The random ±1
				// nudge to one component varies the rebound.
				if ((TimerUtil.nextRandom() & 1) > 0) {
					if ((TimerUtil.nextRandom() & 1) > 0)
						ballVelY[ball]--;
					else
						ballVelY[ball]++;
				} else if ((TimerUtil.nextRandom() & 1) > 0)
					ballVelX[ball]--;
				else
					ballVelX[ball]++;
				
				if (tiles[0] > 0 && ballVelY[ball] < 0)
					ballVelY[ball] = -ballVelY[ball];
				else if (tiles[3] > 0 && ballVelY[ball] > 0)
					ballVelY[ball] = -ballVelY[ball];
				if (tiles[1] > 0 && ballVelX[ball] < 0)
					ballVelX[ball] = -ballVelX[ball];
				else if (tiles[2] > 0 && ballVelX[ball] > 0)
					ballVelX[ball] = -ballVelX[ball];
			}
			
			return collisionIndex;
		}
	}
	
	return -1;
}

public static final int getPaddlePixelX() {
	return (paddleX / xStep);
}

public static final int getPaddlePixelWidth() {
	return ((paddleHalfWidth + paddleHalfWidth) / xStep);
}

public static final int getPaddlePixelY() {
	return (paddleY / yStep);
}

public static int catchMargin;

public static final int getCatchPixelMargin() {
	return (catchMargin / xStep);
}
}
