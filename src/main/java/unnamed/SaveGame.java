/*
 * Persists settings and progress as one fixed-layout byte record, record 1 of the "PMWB2R" record
 * store. initGrid sizes the grid and the record, then resets everything to defaults. load fills
 * the static fields, GameView.enabled and TimerUtil.vibrateEnabled from the record, and save
 * writes the same fields in the same order. Values are big-endian: eight two-byte characters of
 * text, then four-byte ints. initGrid must run first, since reset, load and save all read grid.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

public final class SaveGame
{
	public static int count;
	public static int timer;
	public static int selection;
	public static int volume;
	
	public static int side2Lives;		//Vidas
	public static int level;		// coins caught in the current level, less those taken by expired hints
	public static String text; 		//Texto gravado (até 8 caracteres)
	public static boolean musicOn; 	// the sound option
	public static int side1Lives; 		// saved from Game.lifeCounts[1]
	public static short[] grid;		//Matriz
	public static int bestScore;
	private static int recordSize;	//Tamanho da gravação
	
	
	/**
	 * The 28 covers 16 text bytes plus three ints; each cell adds 4, then eight ints follow, so 10
	 * cells give 28+40+32=100 bytes.
	 */
	public static final void initGrid(int n_size)
	{
		grid = new short[n_size];
		recordSize = 28 + 4 * grid.length + 4 + 4 + 4 + 4 + 4 + 4 + 4 + 4;
		reset();
	}
	
	/**
	 * load appends characters to text, so text must be empty beforehand, as this leaves it.
	 */
	public static final void reset()
	{
		text = "";
		level = 0;
		count = 0;
		timer = 0;
		selection = -1;
		bestScore = 0;
		
		for (int i = 0; i < grid.length; ++i)
			grid[i] = 0;
			
		musicOn = true;
		volume = 5;
		GameView.enabled = true;
		TimerUtil.vibrateEnabled = true;
		side1Lives = 5;
		side2Lives = 5;
	}
	/**
	 * Returns true whenever record 1 was fetched, even if parsing then fails partway and leaves
	 * fields half-loaded; a missing store or record gives false.
	 */
	public static final boolean load() // Carregar grávação
	{
		byte[] rec = null;
		RecordStore s = null;

		//Obter registros
		try
		{
			// The true flag creates the store if it does not exist yet.
			if ((s = RecordStore.openRecordStore("PMWB2R", true)) != null)
				rec = s.getRecord(1);
			
			if (rec != null)
			{
				int index = 0; // índice
				int r_int;

				for (int k = 0; k < 8; ++k) //Caracteres do texto
				{
					// Zero characters are save's padding and are skipped, so text gets back at
					// most 8 characters.
					if ((r_int = readChar(index, rec)) != 0)
						text += (char) r_int;
					index += 2;
				}
				
				level = readInt(index, rec);
				// Integer.SIZE/8 is 4, the width writeInt uses.
				index +=  (Integer.SIZE)/8;
				
				selection = readInt(index, rec);
				index +=  (Integer.SIZE)/8;
				
				timer = readInt(index, rec);
				index +=  (Integer.SIZE)/8;

				
				for (int a = 0; a < grid.length; ++a)
				{
					r_int = readInt(index, rec);
					// Keeps bits 8 and up and the low three bits, dropping bits 3 to 7: stored
					// 0x0123 loads as 0x0103.
					grid[a] = (short)(r_int >> 8 << 8);
					grid[a] |= (short)(r_int & 7);
					index +=  (Integer.SIZE)/8;
				}


				// Flags are saved as 1 or 0; any other value loads as false.
				musicOn = (readInt(index, rec) == 1);
				index +=  (Integer.SIZE)/8;
				
				volume = readInt(index, rec);
				index +=  (Integer.SIZE)/8;
				
				GameView.enabled = (readInt(index,  rec) == 1);
				index +=  (Integer.SIZE)/8;
				
				TimerUtil.vibrateEnabled = (readInt(index, rec) == 1);
				index +=  (Integer.SIZE)/8;
				
				side1Lives = readInt(index, rec);
				index +=  (Integer.SIZE)/8;

				side2Lives = readInt(index, rec);
				index +=  (Integer.SIZE)/8;

				bestScore = readInt(index, rec);
			}
			
			if (s != null)
				s.closeRecordStore();
		}
		catch (Exception e)
		{
			// A store without record 1, or a short record, is still closed.
			try { s.closeRecordStore(); } catch (Exception e2) {}
		}

		return rec != null;
	}

	// Salvar grávuação
	public static final void save()
	{
		byte[] b_existing = null;
		RecordStore s = null;
		int len = 0;
		
		try
		{
			s = RecordStore.openRecordStore("PMWB2R", true);

			try
			{
				// getRecord throws when record 1 is absent, leaving b_existing null so addRecord
				// is chosen below.
				if (s != null)
					b_existing = s.getRecord(1);
			}
			catch (Exception e)
			{ b_existing = null; }
			
			byte[] b_record = new byte[recordSize]; // grávação
			
			// Text beyond 8 characters is cut off; shorter text is padded with zero characters.
			for (int i = 0; i < 8; ++i)
			{
				if (i < text.length())
					len += writeShort(text.charAt(i), len, b_record); // Gravar caractere do texto
					else
					len += writeShort(0, len, b_record); // preencher com 0
			}
				
			len += writeInt(level, len, b_record);
			len += writeInt(selection, len, b_record);
			len += writeInt(timer, len, b_record);
			
			// Each short cell is sign-extended into a four-byte int.
			for (int j = 0; j < grid.length; ++j)
				len += writeInt(grid[j], len, b_record);			
				
			len += writeInt(musicOn ? 1 : 0, len, b_record);
			len += writeInt(volume, len, b_record);
			len += writeInt(GameView.enabled ? 1 : 0, len, b_record);
			len += writeInt(TimerUtil.vibrateEnabled ? 1 : 0, len, b_record);
			len += writeInt(side1Lives, len, b_record);
			len += writeInt(side2Lives, len, b_record);
			len += writeInt(bestScore, len, b_record);
				
			// The write order above must match the read order in load exactly.
			if (b_existing == null)
				s.addRecord(b_record, 0, b_record.length);
			else
				s.setRecord(1, b_record, 0, b_record.length);

			s.closeRecordStore();
		}
		catch (Exception e3)
		{
			// A failed write still closes the store.
			try { s.closeRecordStore(); } catch (Exception e4) {}
		}
	}

	// Ler como um char
	public static final char readChar(int offset, byte[] input)
	{
		// The char cast keeps only 16 bits, dropping the sign extension of the high byte.
		return (char)((input[offset] << 8) | (input[offset + 1] & 0xff));
	}
	
	// Ler como um int
	public static final int readInt(int offset, byte[] input)
	{
		// Masking with 0xff keeps negative bytes from sign-extending: bytes 00 00 01 FF give 511.
		return  ((input[offset] & 0xff) << 24) | 
						((input[offset+1] & 0xff) << 16) | 
						((input[offset+2] & 0xff) << 8) | 
						(input[offset+3] & 0xff);
	}

	// Gravar como um char
	public static final int writeShort(int value, int offset, byte[] output) {
		output[offset] = (byte)(0xff & (value >> 8));
		output[offset+1] = (byte)(0xff & value);
		// Returning the byte count lets callers advance their offset by adding it.
		return 2;
	}
	
	public static final int writeInt(int value, int offset, byte[] output) {
		output[offset] = (byte)(0xff & (value >> 24));
		output[offset+1] = (byte)(0xff & (value >> 16));
		output[offset+2] = (byte)(0xff & (value >> 8));
		output[offset+3] = (byte)(0xff & value);
		return 4;
	}
}
