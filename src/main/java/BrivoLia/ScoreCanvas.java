/*
 * Full-screen canvas that shows either a centred image or a scrollable list of header rows and
 * score rows. The show methods build the list through addHeader and addScoreRow, and paint draws
 * it. initFonts must run first, because it creates the fonts and the 40-slot row arrays that those
 * methods use. Each show method makes this canvas current and then polls the shared
 * BrivoLia.keyPressed flag every 100 ms until keyPressed sets it. Scroll position, content height
 * and row count are static, so every instance shares them.
 */
package BrivoLia;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class ScoreCanvas extends Canvas
{
/**
 * Row capacity. addHeader and addScoreRow do not check it, so callers must add at most 40 rows;
 * showScores adds 1 + 3 × 11 = 34.
 */
private static final int MAX_SCORES = 40;
private static final int HEADER_MARGIN = 4;

private static final int ROW_STANDARD = 0;
private static final int ROW_HEADER = 2;

/**
 * When true, paint draws only the image, and every key just sets BrivoLia.keyPressed.
 */
static boolean showImage = false;
Image image;
static int bgColor;

static long startTime;
static int scrollY;
/**
 * Height of the rows measured by the last paint, plus the scroll offset. The next paint uses it to
 * clamp scrollY.
 */
static int contentHeight = 0;

String[] labels;
int [] values;
int[] rowTypes;
static int rowCount;

Font headerFont;
Font rowFont;

public ScoreCanvas()
{
setFullScreenMode(true);
}

public final void initFonts()
{
try
{
headerFont=Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD,Font.SIZE_MEDIUM);
rowFont=Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL);
labels=new String[MAX_SCORES];
values=new int[MAX_SCORES];
rowTypes=new int[MAX_SCORES];
startTime=System.currentTimeMillis();
showImage=false;
}
catch(Exception e)
{
}
}

public final void showImage(int img)
{
try
{
switch(img)
{
case 0:
image=BrivoLia.loadFrame(0,0);
bgColor=0x00ffffff;
break;

case 1:
image=BrivoLia.loadFrame(0,1);
bgColor=0;
break;

default:
image=BrivoLia.loadFrame(0,1);
bgColor=0;
break;
}
startTime=System.currentTimeMillis();
showImage=true;
}
catch(Exception e)
{
}
}

public void paint(Graphics g)
{
int y;
int IMG_H;
int IMG_W;
int imageY;

if (showImage)
{
IMG_W=image.getWidth();
IMG_H=image.getHeight();
// y and imageY hold the x and y offsets that centre the image. The background is filled only when
// the image is smaller than the screen.
y=(getWidth()-IMG_W)/2;
imageY=(getHeight()-IMG_H)/2;
if( (y>0) || (imageY>0) )
{
g.setColor(bgColor);
g.fillRect(0,0,getWidth(),getHeight());
}
g.drawImage(image,y,imageY,0);
return ;
}

// Clamp scrollY to the range 0 to contentHeight minus the screen height. The lower check runs
// second, so content shorter than the screen ends at offset 0.
if (scrollY > (contentHeight - getHeight()))
{
scrollY=(contentHeight - getHeight());
}
if (scrollY < 0)
{
scrollY=0;
}

int PAGE_H=getHeight();
int PAGE_W=getWidth();

y=(-scrollY);
int i;

for(i=0;i<rowCount;++i)
{
int rtop=y;

// Only the low two bits choose the layout, and any value other than ROW_STANDARD is drawn as a
// header.
switch(rowTypes[i]&3)
{
default:
case ROW_HEADER:
y+=HEADER_MARGIN;
y+=headerFont.getHeight();
// A row whose bottom edge is still at or above the top of the screen is skipped but still advances
// y.
if(y>0)
{
g.setColor(255);
g.fillRect(0,rtop,PAGE_W,y-rtop);
g.setColor(0xffffff);
g.setFont(headerFont);
g.drawString(labels[i],0,rtop+HEADER_MARGIN,Graphics.TOP|Graphics.LEFT);
}
break;

case ROW_STANDARD:
y+=rowFont.getHeight();
if(y>0)
{
g.setColor(0xffffff);
g.fillRect(0,rtop,PAGE_W,y-rtop);
g.setColor(0);
g.setFont(rowFont);
g.drawString(labels[i],8,rtop,Graphics.LEFT|Graphics.TOP);
g.drawString(""+values[i],PAGE_W-8,rtop,Graphics.RIGHT|Graphics.TOP);
}
break;
}
// Stop once past the bottom. contentHeight then counts rows only up to this one, so each scroll
// lets the next paint measure further.
if(y>PAGE_H)
{
break;
}
}
// Clear the area below the last row.
if(y<PAGE_H)
{
g.setColor(0xffffff);
g.fillRect(0,y,PAGE_W,PAGE_H-y);
}
contentHeight=y+scrollY;
}

protected void keyPressed(int keyCode)
{
if (showImage)
{
BrivoLia.keyPressed=true;
return;
}
else
{
switch (this.getGameAction(keyCode))
{
case Canvas.UP:
// Each UP or DOWN moves the list 35 pixels. DOWN is capped at 1000 here, and paint clamps it again
// to the content.
scrollY-=35;
if (scrollY < 0)
{
scrollY=0;
}
this.repaint();
break;

case Canvas.DOWN:
scrollY+=35;
if (scrollY > 1000)
{
scrollY=1000;
}
this.repaint();
break;

// Any other game action ends the wait loops.
default:
BrivoLia.keyPressed=true;
break;
}
}
}

public void keyRepeated(int keyCode)
{
keyPressed(keyCode);
}

/**
 * Returns on a key or once 5 s have passed since startTime. startTime is set by initFonts or
 * showImage, not by this call, so a stale startTime ends the wait after one sleep.
 */
public void waitForKey()
{
try
{
BrivoLia.keyPressed=false;
BrivoLia.display.setCurrent(this);
for (;;)
{
if (BrivoLia.keyPressed) break;
Thread.yield();
Thread.sleep(100);
if((System.currentTimeMillis()-startTime)>5000) break;
}
}
catch (Exception e)
{
}
}

/**
 * Ignores keys and waits only until 5 s after startTime.
 */
public void pause()
{
try
{
BrivoLia.display.setCurrent(this);
for (;;)
{
Thread.yield();
Thread.sleep(100);
if((System.currentTimeMillis()-startTime)>5000) break;
}
}
catch (Exception e)
{

}
}

final void addHeader(String s)
{
labels[rowCount]=s;
rowTypes[rowCount]=ROW_HEADER;
rowCount+=1;
}

final void addScoreRow(String s,int v,boolean isBold)
{
labels[rowCount]=s;
values[rowCount]=v;
rowTypes[rowCount]=ROW_STANDARD;
rowCount+=1;
}

public final void showScores()
{
try
{
int i;

String[] names=new String[10];
int[] scores=new int[10];

rowCount=0;
scrollY=0;

addHeader(BrivoLia.strings[23]);

// Three tables, with headers from strings 24 to 26. Slots are pre-filled with "-" and 0, so
// entries that loadScores leaves unset still show as placeholders.
for(int k=0;k<3;++k)
{
for (i=0;i<10;++i)
{
names[i]="-";
scores[i]=0;
}
BrivoLia.loadScores(k,names,scores);
addHeader(BrivoLia.strings[24+k]);
for (i=0;i<10;++i)
{
if( names[i]==null ) names[i]="-";
addScoreRow(names[i],scores[i],false);
}
}

names=null;
scores=null;

BrivoLia.keyPressed=false;
BrivoLia.display.setCurrent(this);
startTime=System.currentTimeMillis();
// No timeout: only a key returns.
for (;;)
{
if (BrivoLia.keyPressed) break;
Thread.yield();
Thread.sleep(100);
}

}
catch (Exception e)
{
}
}

public final void promptNewScore(int levelIndex,String playerName,int current)
{
try
{
String[] names=new String[10];
int[] scores=new int[10];

rowCount=0;
scrollY=0;

int i;

for (i=0;i<10;++i)
{
names[i]="-";
scores[i]=0;
}

BrivoLia.loadScores(levelIndex,names,scores);

// Only a score above the tenth (lowest) entry is entered. Otherwise the method returns without
// showing anything.
if (current>scores[9])
{
TextBox tb=new TextBox(BrivoLia.strings[55],BrivoLia.playerName,20,TextField.ANY);
tb.addCommand(new Command(BrivoLia.strings[56],Command.OK,1));
tb.setCommandListener(BrivoLia.midlet);

BrivoLia.keyPressed=false;
BrivoLia.selectedCommand= null;
BrivoLia.display.setCurrent(tb);
// Blocks until the command listener stores a command in BrivoLia.selectedCommand.
while (BrivoLia.selectedCommand==null)
{
Thread.yield();
Thread.sleep(100);
}
BrivoLia.playerName=tb.getString();

// Shift lower entries down and stop at the first score at least equal to current; the old tenth
// entry is dropped. Example: scores 100, 90, …, 10 and current 75 shift slots 8 to 3, stop at 80
// in slot 2, and insert at slot 3. Ties keep the older entry above.
for (i=8;i>=0;--i)
{
if (current>scores[i])
{
names[i+1]=names[i];
scores[i+1]=scores[i];
}
else
{
break;
}
}
names[i+1]=BrivoLia.playerName;
scores[i+1]=current;

addHeader(BrivoLia.strings[24+levelIndex]);
for (i=0;i<10;++i)
{
if( names[i]==null ) names[i]="-";
addScoreRow(names[i],scores[i],false);
}

BrivoLia.keyPressed=false;
BrivoLia.display.setCurrent(this);
BrivoLia.saveSettings();
BrivoLia.saveScores(levelIndex,names,scores);

names=null;
scores=null;

startTime=System.currentTimeMillis();
for (;;)
{
if (BrivoLia.keyPressed) break;
Thread.yield();
Thread.sleep(100);
}
}
}
catch (Exception e)
{
}
}

public final void showResults(Robot[] arena,int playerIndex)
{
try
{
rowCount=0;
scrollY=0;

addHeader(BrivoLia.strings[50]);

boolean youWin=true;

// playMode above 1 lists every robot in arena order without comparing scores, so youWin stays true
// and the win music plays.
if(GameCanvas.playMode>1)
{
String robotName;
for (int i=0;i<GameCanvas.robotCount;++i)
{
// Robot index 0, 1 or 2 picks strings 57 to 59; index 3 or any other value picks string 60.
switch(arena[i].index)
{
default:
case 3:
robotName=BrivoLia.strings[60];
break;

case 0:
robotName=BrivoLia.strings[57];
break;

case 1:
robotName=BrivoLia.strings[58];
break;

case 2:
robotName=BrivoLia.strings[59];
break;
}
addScoreRow(robotName,arena[i].score,false);
}
}
else
{
for (int i=0;i<GameCanvas.robotCount;++i)
{
// Equal scores still count as a win.
if (i!=playerIndex)
{
// Equal scores still count as a win.
if (arena[playerIndex].score<arena[i].score)
{
youWin=false;
}
}
}
String robotName;
if (youWin)
{
addHeader(BrivoLia.strings[52]);
}
else
{
addHeader(BrivoLia.strings[51]);
}

addHeader(BrivoLia.strings[53]);

switch(arena[playerIndex].index)
{
default:
case 3:
robotName=BrivoLia.strings[60];
break;

case 0:
robotName=BrivoLia.strings[57];
break;

case 1:
robotName=BrivoLia.strings[58];
break;

case 2:
robotName=BrivoLia.strings[59];
break;
}
addScoreRow(robotName,arena[playerIndex].score,false);

addHeader(BrivoLia.strings[54]);
for (int i=0;i<GameCanvas.robotCount;++i)
{
if (i!=playerIndex)
{
switch(arena[i].index)
{
default:
case 3:
robotName=BrivoLia.strings[60];
break;

case 0:
robotName=BrivoLia.strings[57];
break;

case 1:
robotName=BrivoLia.strings[58];
break;

case 2:
robotName=BrivoLia.strings[59];
break;
}   
addScoreRow(robotName,arena[i].score,false);
}
}

}

if(youWin)
{
GameCanvas.playMusic(1);
}
else
{
GameCanvas.playMusic(2);
}

BrivoLia.keyPressed=false;
BrivoLia.display.setCurrent(this);
startTime=System.currentTimeMillis();
for (;;)
{
if (BrivoLia.keyPressed)
{
break;
}
Thread.yield();
Thread.sleep(100);
}

// Music stops only after the key that ends the wait.
GameCanvas.stopMusic();
}
catch (Exception e)
{
}
}

}
