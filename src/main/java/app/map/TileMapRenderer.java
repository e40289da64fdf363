/*
 * Keeps a ring-buffer image of the map tiles around the viewport and paints it to the screen, so
 * scrolling only redraws the tile row or column that comes into view. init reads the viewport and
 * tile grid from the MapScreen and allocates the buffer, so it must run first. recenter repaints
 * the whole buffer for the map's scroll position, and scrollX and scrollY shift by a pixel delta,
 * filling newly exposed tiles through drawTiles. paint blits the buffer, relying on
 * offsetX/offsetY and shiftX/shiftY, which every method keeps in step.
 */
package app.map;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import lib.engine.core.Screen;

public final class TileMapRenderer {
    private MapScreen map;
    private Image buffer;
    private Graphics bufferGraphics;
    /**
     * offsetX/offsetY are the screen position of tile column tileCol and row tileRow;
     * shiftX/shiftY are where that column and row sit inside the wrapped buffer, kept between 0
     * and the buffer size.
     */
    private int bufferWidth,
                bufferHeight,
                offsetX,offsetY,
                shiftX,shiftY,
                bufferRows,bufferCols,
                tileRow,tileCol,
                tileWidth,tileHeight,backColor;
    private int viewX,viewY,viewWidth,viewHeight,mapRows,mapCols;

	public TileMapRenderer(MapScreen map){
        this.map = map;
    }

    /**
     * rowCount and colCount are not read; the buffer is always 15 rows by 12 columns of tiles.
     */
    public final void init(int rowCount,int colCount){
        int[] r = map.getViewport();
        viewX = r[0];
        viewY = r[1];
        viewWidth = r[2];
        viewHeight = r[3];
        int[] s = map.getTileGrid();
        backColor = s[0];
        tileWidth = s[1];
        tileHeight = s[2];
        mapRows = s[3];
        mapCols = s[4];

        bufferRows = 15;
        bufferCols = 12;
        // With 24x24 tiles the buffer is 288 wide and 360 high.
        bufferWidth = bufferCols*tileWidth;
        bufferHeight = bufferRows*tileHeight;
        // Starts the buffer centred on the viewport, e.g. (288-240)/2 gives offsetX -24.
        offsetX = -1*((bufferWidth -viewWidth)/2);
        offsetY = -1*((bufferHeight-viewHeight)/2);
        shiftX = 0;
        shiftY = 0;
        tileRow = 0;
        tileCol = 0;

        buffer = Image.createImage(bufferWidth, bufferHeight);
        bufferGraphics = buffer.getGraphics();
        bufferGraphics.setColor(backColor);
        bufferGraphics.fillRect(0,0,bufferWidth,bufferHeight);

    }

    public final void recenter(){
		// Finds the tile under the viewport's top-left corner, e.g. scrollX 50, viewX 0 and
		// 24-pixel tiles give tileCol 2 and offsetX 48-50 = -2.
		tileCol = (map.getScrollX()+viewX) / tileWidth;
    	tileRow = (map.getScrollY()+viewY) / tileHeight;

        offsetX = tileCol*tileWidth-map.getScrollX();
        offsetY = tileRow*tileHeight-map.getScrollY();
        shiftX = tileCol*tileWidth ;
        shiftY = tileRow*tileHeight ;

        // Reduced modulo the buffer size so shiftX names the same wrapped cell drawTiles uses,
        // since j%bufferCols*tileWidth equals (j*tileWidth)%bufferWidth.
        shiftX %= bufferWidth;
        shiftY %= bufferHeight;

        bufferGraphics.setColor(backColor);
        bufferGraphics.fillRect(0,0,bufferWidth,bufferHeight);
        drawTiles(tileRow,tileCol,bufferRows,bufferCols);
    }

    public final void scrollX(int deltaX){
        offsetX -= deltaX;
        // A gap has opened on the right; column tileCol+bufferCols maps to the wrapped cell of the
        // leftmost column, so drawing it reuses that cell before the window moves one tile right.
        while(offsetX+bufferWidth < viewX +viewWidth){
            drawTiles(tileRow,tileCol+bufferCols,bufferRows, 1);
            offsetX +=tileWidth;
            tileCol++;
             	
            shiftX += tileWidth;
            shiftX %= bufferWidth;
        }
        // A gap has opened on the left; column tileCol-1 overwrites the rightmost cell, and
        // bufferWidth is added before the modulo because Java's % keeps the sign of a negative
        // shift.
        while(offsetX > viewX){
            drawTiles(tileRow,tileCol-1,bufferRows, 1);
            offsetX -= tileWidth;
            tileCol--;

            shiftX -= tileWidth;
            shiftX += bufferWidth;
            shiftX %= bufferWidth;
        }
    }

    public final void scrollY(int deltaY){
        offsetY -= deltaY;
        
        // Same wrapping as scrollX, one whole buffer row at a time.
        while(offsetY+bufferHeight < viewY +viewHeight){
            drawTiles(tileRow+bufferRows,tileCol, 1, bufferCols);
            offsetY += tileHeight;
           	tileRow++;

            shiftY += tileHeight;
            shiftY %= bufferHeight;
        }
        while(offsetY > viewY){
            drawTiles(tileRow-1,tileCol, 1, bufferCols);
            offsetY -= tileHeight;
            tileRow--;

            shiftY -= tileHeight;
            shiftY += bufferHeight;
            shiftY %= bufferHeight;
        }
    }

    // Redraws the given block of tiles into their wrapped cells of the buffer.
    private void drawTiles(int row,int col,int rowCount,int colCount){
            for ( int i = row; i < row+rowCount;i++){
                // Rows and columns outside the map are skipped, so those cells keep whatever they
                // held.
                if(i<0 || i>mapRows) continue;
         		for ( int j = col; j < col+colCount; j++){
                    if(j<0 || j>=mapCols) continue;
                        int cell_x = j%bufferCols*tileWidth;
                        int cell_y = i%bufferRows*tileHeight;
                        // Clips to the cell so the fill and the tile paint cannot spill into
                        // neighbouring cells; the full-buffer clip is restored afterwards.
                        bufferGraphics.setClip(cell_x,cell_y,tileWidth,tileHeight);
                       bufferGraphics.setColor(backColor);
                       bufferGraphics.fillRect(cell_x,cell_y,tileWidth,tileHeight);

					// Row-major index with mapCols as the row stride.
					int tile_index =  i*mapCols+j;
					if(tile_index < mapCols*mapRows){
        	           map.paint(bufferGraphics,cell_x,cell_y,tile_index);
                       bufferGraphics.setClip(0,0,bufferWidth,bufferHeight);
      			}                       
         		}
        	}        
    }

    public final void paint(Graphics g){
        g.setColor(backColor);
        g.fillRect(0,0,Screen.WIDTH,Screen.HEIGHT);
        // Drawn as a 2x2 grid because the wrap seam can fall inside the view on both axes: the
        // copy at offsetX-shiftX puts column tileCol at screen x offsetX, and the copies one
        // buffer width or height further continue past the seam.
        g.drawImage(buffer, offsetX -shiftX, offsetY-shiftY, Graphics.TOP | Graphics.LEFT);
        g.drawImage(buffer, offsetX +bufferWidth-shiftX, offsetY-shiftY, Graphics.TOP | Graphics.LEFT);
        g.drawImage(buffer, offsetX -shiftX, offsetY+bufferHeight -shiftY, Graphics.TOP | Graphics.LEFT);
        g.drawImage(buffer, offsetX +bufferWidth-shiftX, offsetY+bufferHeight-shiftY, Graphics.TOP | Graphics.LEFT);
    }
    
}
