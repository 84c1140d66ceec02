package game;

import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.TiledLayer;

public class MainCanvas extends GameCanvas implements Runnable
{
	public boolean hidden=false;
	public StringBuffer textBuffer=null;
	public int cursor2=0;
	public int timer=0;
	public int stepSize=1;
	public byte currentState;
	public byte animList;
	public byte[] animIdx;
	public byte animMap;
	public byte[] animKeys;
	public StringBuffer[] stepCounter;
	public short[] scrollZone1;
	public int coins=0;
	public int[] stateStack;
	public int[] eventDir;
	public int[] terrainDatInfo;
	public Random timeBuffer;
	public int tileCols;
	public int tileRows;
	public Image tileSet;
	public TiledLayer bg;
	public int[] valueTable;
	public byte eClicks;
	public byte mode;
	public byte option;
	public int tick;
	public byte[] byteTable;
	public byte items;
	public byte boost;
	public byte recov;
	public byte bossHitPerc;
	public byte dashTimer;
	public byte[] collTable;
	public byte[] medals;
	public short shortValue;
	public short bonus;
	public short[] shortTable;
	public short[] entireBitLib;
	public SaveHandler cursor;
	public int[] terrainDatInfo1;
	public int[] terrainDatInfo2;
	public int[] terrainDatInfo3;
	public byte level=2;
	public char[] textsOut;
	public char[] textMappings;
	public int saveSlot;
	public byte nameConfirmed;
	public byte[] chunks;
	public byte eventTimer=0;
	public int[] miniMap;
	public int[] terrainPageTab2;
	public int[] enterOffset;
	public int[] eventBuffer;
	public Image[] mapStringMsg;
	public int[] registerCells;
	public int[] offsetTab;
	public byte[] keysStatus;
	public short[][] areaBorders;
	public short[][] zoneTab;
	public short[][] bPuz1;
	public short[][] bPuz2;
	public short[][] puzc;
	public short[][] rnbBandeau;
	public Image[] scrlFlipV;
	public byte bossFlag;
	public byte[] datTables;
	public StringBuffer[][] datStrings;
	public int[][] datSets;
	private GameMidlet midlet;
	public boolean wasHidden=false;

	public int animFrame()
	{
		loadDat(-2,0);
		// 5 matches the string count loadDat reads for id -2.
		return 5;
	}

	public StringBuffer getString(int i)
	{
		// The high 16 bits pick the dat table and the low 16 bits the string within it. A table
		// that is not loaded is read into segment 0, replacing whatever was there.
		int datID=i>>16;
		int seg=datTables[datID];
		if( seg<0 )
		{
			seg=loadDat(datID,0);
		}
		return datStrings[seg][i&0xFFFF];
	}

	public int findDat(int datID)
	{
		if( datTables[datID]>0 ) return datTables[datID];
		// Segments 1 to 3 are filled first. Once all are in use, segment 0 is reused.
		for( int s=1; s<4; s++ )
		{
			if( datStrings==null || datStrings[s]==null )
			{
				return loadDat(datID,s);
			}
		}
		return loadDat(datID,0);
	}

	public int loadDat(int id, int seg)
	{
		int i,j,ob;

		if( datStrings==null )
		{
			datStrings=new StringBuffer[4][];
		}
		for( i=0; i<4; i++ )
		{
			// Any table held in this segment is marked unloaded before the segment is freed, so
			// getString reloads it instead of indexing a stale slot. Only dat IDs 0 to 3 are
			// checked.
			if( datTables[i]==seg ) datTables[i]=-1;
		}
		if( datStrings[seg]!=null )
		{
			for( j=0; j<datStrings[seg].length; j++ )
			{
				datStrings[seg][j]=null;
			}
			datStrings[seg]=null;
			System.gc();
		}
		int datID=64;
		int dim=5;
		int offset=64;
		InputStream ins=getClass().getResourceAsStream("D10");
		skipBytes(ins, 9106);
		// read index
		if (id != -2) {
			// Skips one leading byte. Each index entry is then a count byte followed by five pairs
			// of file byte and offset short. Entries 0 to id are walked and the last one read
			// wins. Within an entry, the pair at position bossFlag is the one kept.
			readByte(ins);
			for (i = 0; i <= id; i++) {
				dim = readByte(ins);
				for (j = 0; j <= bossFlag; j++) {
					datID = readByte(ins);
					offset = readShort(ins);
				}
				for (; j < 5; j++) {
					readByte(ins);
					readShort(ins);
				}
			}
		} else {
			// With id -2 only the file number is read, so dim stays 5 and offset 64. datTables is
			// left untouched because id is negative.
			datID = readByte(ins);
		}
		closeStream(ins);
		ins=getClass().getResourceAsStream("D"+Integer.toString(datID));
		skipBytes(ins, offset);
		datStrings[seg]=new StringBuffer[dim];
		// Each string is a run of single-byte characters ended by a zero byte.
		for( i=0; i<dim; i++ )
		{
			datStrings[seg][i]=new StringBuffer();
			ob=readByte(ins);
			while( ob!=0 )
			{
				datStrings[seg][i].append((char)ob);
				ob=readByte(ins);
			}
		}
		closeStream(ins);
		if( id>=0 ) datTables[id]=(byte)seg;
		return seg;
	}

	public int[] getPageIndices(int stringID)
	{
		int i,j,value;

		if( datSets==null )
		{
			datSets=new int[16][];
			// Built once on first use: 16 tables, each a count short followed by that many
			// entries.
			InputStream fin=getClass().getResourceAsStream("D10");
			skipBytes(fin, 9171);
			for( i=0; i<16; i++ )
			{
				j=readShort(fin);
				datSets[i]=new int[j];
				for( j=0; j<datSets[i].length; j++ )
				{
					value=readShort(fin);
					// top 6 bits move up to bit 16, low 10 bits stay in place
					datSets[i][j]=((value&0xFC00)<<6 | value&0x3FF);
				}
			}
			closeStream(fin);
		}
		return datSets[stringID];
	}



	public MainCanvas( GameMidlet owner )
	{
		super( false );
		midlet=owner;
	}


	public void hideNotify()
	{
		hidden=true;
		clearSfxCache();
		timer=0;
		stopVibration();
		wasHidden=true;
		this.cursor2=-1;
		System.gc();
		frameID++;
	}

	public void showNotify()
	{
		timer=0;
		this.cursor2=-1;
		System.gc();
		hidden=false;
	}



	public static StringBuffer[] stringPool;
	public int frameID=0;
	public void loadResources()
	{
		int i,ch;

		this.currentState=-1;
		try
		{
			InputStream fin=getClass().getResourceAsStream("SB");

			animList=(byte)(fin.read());
			i=readShort(fin);
			animIdx=new byte[i];
			readBytes(fin, animIdx, 0, i);

			animMap=(byte)(fin.read());
			animKeys=new byte[animMap];
			readBytes(fin, animKeys, 0, animMap);
			// Two shorts per animKeys entry.
			scrollZone1=new short[animMap<<1];
			readShorts(fin, scrollZone1, 0, animMap<<1);

			i=fin.read();
			stepCounter=new StringBuffer[i];
			for( i=0; i<stepCounter.length; i++ )
			{
				stepCounter[i]=new StringBuffer();
				for( ch=fin.read(); ch!=0; ch=fin.read() ) stepCounter[i].append((char)ch);
			}
			fin.close();
		}
		catch( Exception e ) {}
		allocatePlayers(2,animMap);

		stateStack=new int[16];
		eventDir=new int[16];
		resetKeys();
		setClipRect( 0, 0, 176, 220 );
		keysStatus=new byte[11];
		areaBorders=new short[11][];
		zoneTab=new short[11][];
		bPuz1=new short[11][];
		bPuz2=new short[11][];
		puzc=new short[11][];
		rnbBandeau=new short[11][];
		scrlFlipV=new Image[11];
		for( i=0; i<11; i++ ) keysStatus[i]=-1;
		datTables=new byte[4];
		bossFlag=0;
		// -1 marks every dat table as not loaded. getString relies on this.
		for( i=0; i<4; i++ ) datTables[i]=-1;
		stringPool=new StringBuffer[20];
		timeBuffer=new Random();
		terrainDatInfo1=new int[35];
		terrainDatInfo2=new int[35];
		terrainDatInfo3=new int[35];
		InputStream fin=openResource("D0");
		skipBytes(fin, 1906);
		readInts(fin, terrainDatInfo1, 0, 35);
		readInts(fin, terrainDatInfo2, 0, 35);
		readInts(fin, terrainDatInfo3, 0, 35);
		closeStream(fin);
		terrainDatInfo=terrainDatInfo1;
		stateStack=new int[16];
		eventDir=new int[16];
		resetKeys();
    	tileSet=Image.createImage( 16, 16 );
    	tileCols=12;
    	tileRows=14;
    	// 12 columns by 15 rows of 16-pixel tiles cover 192 by 240 pixels, more than the 176 by
    	// 220 clip area.
    	tileRows++;
    	bg=new TiledLayer(tileCols, tileRows,
    		tileSet, 16, 16);
		cursor = new SaveHandler();
		eventBuffer=new int[29];
		miniMap=new int[24];
		registerCells=new int[24];
		terrainPageTab2 = new int[24];
		enterOffset = new int[24];
		mapStringMsg = new Image[12];
		textsOut=new char[3];
		textMappings=new char[9];
		// Save buffer layout: bytes 0-3 hold the size marker, 4 coins, 5 stepSize, 6 eventTimer,
		// then three 186-byte slots starting at 7. The last slot ends at 2*186+192 = 564, hence
		// 565 bytes.
		chunks=new byte[565];
		offsetTab = new int[30];
		fin=openResource("D12");
		readInts(fin, offsetTab, 0, 30);
		closeStream(fin);
		entireBitLib = new short[112];
		collTable = new byte[3];
		medals = new byte[3];
		// Must run last, because init writes into chunks, textsOut and textMappings, which are
		// allocated above.
		cursor.init();
	}

	class SaveHandler {
		private final MainCanvas game;
		SaveHandler()
		{
			super();
			this.game=MainCanvas.this;
		}
		public void reset()
		{
			int i;
			game.level=1;
			game.dashTimer=1;
			game.boost=2;
			game.recov=2;
			game.eClicks=2;
			game.bossHitPerc=0;
			game.bonus=0;
			game.collTable[0]=1;
			game.collTable[1]=1;
			game.collTable[2]=1;
			game.medals[0]=0;
			game.medals[1]=0;
			game.medals[2]=0;
			game.items=0;
			for( i=0; i<96; i++ ) game.entireBitLib[i]=0;
			game.nameConfirmed=0;
		}


		public void save(int target)
		{
			int i;
			if( target==0 )
			{
				game.chunks[5]=(byte)game.stepSize;
				game.chunks[4]=(byte)game.coins;
				game.chunks[6]=game.eventTimer;
			} else if( target==1 )
			{
				for( i=0; i<3; i++ )
				{
					game.chunks[game.saveSlot*186+7+i]=(byte)game.textsOut[i];
				}
				game.chunks[game.saveSlot*186+10]=game.level;
				game.chunks[game.saveSlot*186+11]=game.dashTimer;
				game.chunks[game.saveSlot*186+12]=game.boost;
				game.chunks[game.saveSlot*186+13]=game.recov;
				game.chunks[game.saveSlot*186+14]=game.eClicks;
				game.chunks[game.saveSlot*186+15]=game.bossHitPerc;

				game.chunks[game.saveSlot*186+16]=game.items;
				// Stored as one byte, so only bonus values from -128 to 127 come back unchanged.
				// The same holds for coins at byte 4.
				game.chunks[game.saveSlot*186+17]=(byte)game.bonus;
				game.chunks[game.saveSlot*186+18]=game.collTable[0];
				game.chunks[game.saveSlot*186+19]=game.collTable[1];
				game.chunks[game.saveSlot*186+20]=game.collTable[2];
				game.chunks[game.saveSlot*186+21]=game.medals[0];
				game.chunks[game.saveSlot*186+22]=game.medals[1];
				game.chunks[game.saveSlot*186+23]=game.medals[2];
				// Seven of each eight shorts are stored low byte first, 14 bytes per group.
				// Element 3 of each group is skipped and keeps its current value on load. The 12
				// groups fill slot bytes 24 to 191.
				for( i=0; i<12; i++ )
				{
					game.chunks[game.saveSlot*186+24+(0+14*i)]=(byte)game.entireBitLib[0+8*i];
					game.chunks[game.saveSlot*186+24+(1+14*i)]=(byte)(game.entireBitLib[0+8*i]>>>8);
					game.chunks[game.saveSlot*186+24+(2+14*i)]=(byte)game.entireBitLib[1+8*i];
					game.chunks[game.saveSlot*186+24+(3+14*i)]=(byte)(game.entireBitLib[1+8*i]>>>8);
					game.chunks[game.saveSlot*186+24+(4+14*i)]=(byte)game.entireBitLib[2+8*i];
					game.chunks[game.saveSlot*186+24+(5+14*i)]=(byte)(game.entireBitLib[2+8*i]>>>8);
					game.chunks[game.saveSlot*186+24+(6+14*i)]=(byte)game.entireBitLib[4+8*i];
					game.chunks[game.saveSlot*186+24+(7+14*i)]=(byte)(game.entireBitLib[4+8*i]>>>8);
					game.chunks[game.saveSlot*186+24+(8+14*i)]=(byte)game.entireBitLib[5+8*i];
					game.chunks[game.saveSlot*186+24+(9+14*i)]=(byte)(game.entireBitLib[5+8*i]>>>8);
					game.chunks[game.saveSlot*186+24+(10+14*i)]=(byte)game.entireBitLib[6+8*i];
					game.chunks[game.saveSlot*186+24+(11+14*i)]=(byte)(game.entireBitLib[6+8*i]>>>8);
					game.chunks[game.saveSlot*186+24+(12+14*i)]=(byte)game.entireBitLib[7+8*i];
					game.chunks[game.saveSlot*186+24+(13+14*i)]=(byte)(game.entireBitLib[7+8*i]>>>8);
				}

				// Zero at slot byte 192 marks the slot as holding a save. init writes 1 there for
				// every empty slot.
				game.chunks[game.saveSlot*186+192]=0;
			}
			// init accepts a stored record only if its first int is 565.
			writeInt(565,game.chunks,0);	// save size
			StringBuffer sb;
			sb=new StringBuffer().append("S").append("0");
			if( saveRecord(sb.toString(),0,565,game.chunks) != 565 )
			{
				// A short write is replaced by a 4-byte record with a zero marker, so the next
				// init rebuilds defaults instead of reading a partial save.
				writeInt( 0, game.chunks, 0 );
				saveRecord( sb.toString(), 0, 4, game.chunks );
			}
			sb=null;
		}

		public void load(int target)
		{
			int i;
			// A nonzero flag byte means the slot was never saved, so defaults are applied and
			// nameConfirmed is set to 1.
			if( game.chunks[target*186+192]==0 )
			{
				// load
				for( i=0; i<3; i++ )
				{
					// The name comes from textMappings, which init fills from the stored bytes,
					// not from chunks.
					game.textsOut[i]=game.textMappings[target*3+i];
				}
				game.level=game.chunks[target*186+10];
				game.dashTimer=game.chunks[target*186+11];
				game.boost=game.chunks[target*186+12];
				game.recov=game.chunks[target*186+13];
				game.eClicks=game.chunks[target*186+14];
				game.bossHitPerc=game.chunks[target*186+15];

				game.items=game.chunks[target*186+16];
				game.bonus=game.chunks[target*186+17];
				game.collTable[0]=game.chunks[target*186+18];
				game.collTable[1]=game.chunks[target*186+19];
				game.collTable[2]=game.chunks[target*186+20];
				game.medals[0]=game.chunks[target*186+21];
				game.medals[1]=game.chunks[target*186+22];
				game.medals[2]=game.chunks[target*186+23];
				for( i=0; i<12; i++ )
				{
					game.entireBitLib[0+8*i]=(short)toUnsigned(game.chunks[target*186+24+(0+14*i)]);
					game.entireBitLib[0+8*i]+=((short)toUnsigned(game.chunks[target*186+24+(1+14*i)]))<<8;
					game.entireBitLib[1+8*i]=(short)toUnsigned(game.chunks[target*186+24+(2+14*i)]);
					game.entireBitLib[1+8*i]+=((short)toUnsigned(game.chunks[target*186+24+(3+14*i)]))<<8;
					game.entireBitLib[2+8*i]=(short)toUnsigned(game.chunks[target*186+24+(4+14*i)]);
					game.entireBitLib[2+8*i]+=((short)toUnsigned(game.chunks[target*186+24+(5+14*i)]))<<8;
					game.entireBitLib[4+8*i]=(short)toUnsigned(game.chunks[target*186+24+(6+14*i)]);
					game.entireBitLib[4+8*i]+=((short)toUnsigned(game.chunks[target*186+24+(7+14*i)]))<<8;
					game.entireBitLib[5+8*i]=(short)toUnsigned(game.chunks[target*186+24+(8+14*i)]);
					game.entireBitLib[5+8*i]+=((short)toUnsigned(game.chunks[target*186+24+(9+14*i)]))<<8;
					game.entireBitLib[6+8*i]=(short)toUnsigned(game.chunks[target*186+24+(10+14*i)]);
					game.entireBitLib[6+8*i]+=((short)toUnsigned(game.chunks[target*186+24+(11+14*i)]))<<8;
					game.entireBitLib[7+8*i]=(short)toUnsigned(game.chunks[target*186+24+(12+14*i)]);
					game.entireBitLib[7+8*i]+=((short)toUnsigned(game.chunks[target*186+24+(13+14*i)]))<<8;
				}

				game.nameConfirmed=game.chunks[target*186+192];
			}
			else
			{
				reset();
				game.nameConfirmed=1;
			}
		}

		public void init()
		{
			int i,j;
			byte[] data=loadRecord("S"+"0", 0);
			if( data == null || readIntFrom(data,0)!=565)
			{
				game.stepSize=(byte)1;
				game.coins=0;
				game.saveSlot=0;
				for( j=0; j<3; j++)
				{
					game.chunks[j*186+7]='A';
					game.chunks[j*186+7+1]='A';
					game.chunks[j*186+7+2]='A';
					game.chunks[j*186+10]=1;
					game.chunks[j*186+11]=1;
					game.chunks[j*186+12]=3;
					game.chunks[j*186+13]=2;
					game.chunks[j*186+14]=2;
					game.chunks[j*186+15]=0;
					game.chunks[j*186+16]=0;
					game.chunks[j*186+17]=0;
					game.chunks[j*186+18]=1;
					game.chunks[j*186+19]=1;
					game.chunks[j*186+20]=1;
					game.chunks[j*186+21]=0;
					game.chunks[j*186+22]=0;
					game.chunks[j*186+23]=0;
					for( i=0; i<12; i++ )
					{
						game.chunks[j*186+0+24+14*i]=0;
						game.chunks[j*186+1+24+14*i]=0;
						game.chunks[j*186+2+24+14*i]=0;
						game.chunks[j*186+3+24+14*i]=0;
						game.chunks[j*186+4+24+14*i]=0;
						game.chunks[j*186+5+24+14*i]=0;
						game.chunks[j*186+6+24+14*i]=0;
						game.chunks[j*186+7+24+14*i]=0;
						game.chunks[j*186+8+24+14*i]=0;
						game.chunks[j*186+9+24+14*i]=0;
						game.chunks[j*186+10+24+14*i]=0;
						game.chunks[j*186+11+24+14*i]=0;
						game.chunks[j*186+12+24+14*i]=0;
						game.chunks[j*186+13+24+14*i]=0;
					}

					game.chunks[j*186+192]=1;
				}
				for( j=0; j<3; j++ )
				{
					game.textsOut[j]='A';
					game.textMappings[j*3]='A';
					game.textMappings[j*3+1]='A';
					game.textMappings[j*3+2]='A';
				}
			}
			else
			{
				game.stepSize=data[5];
				game.coins=data[4];
				game.eventTimer=data[6];
				// The record must hold at least 565 bytes. A shorter one with a valid marker
				// throws here.
				for( i=0; i<565; i++ ) game.chunks[i]=data[i];
				for( j=0; j<3; j++ )
				{
					game.textMappings[j*3]=(char)game.chunks[j*186+7];
					game.textMappings[j*3+1]=(char)game.chunks[j*186+7+1];
					game.textMappings[j*3+2]=(char)game.chunks[j*186+7+2];
				}
			}
			data=null;
		}
	}
}
