package app.map;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Keeps a wrapped tile buffer of the map: scrolling redraws only the newly exposed row or column,
 * and paint tiles the buffer four times so the wrap seam never shows.
 */
public final class TileMapRenderer {
    private MapScreen map;
    private Image buffer;
    private Graphics bufferGraphics;
    private int bufferWidth,
                bufferHeight,
                offsetX,offsetY,
                shiftX,shiftY,
                visibleCols,visibleRows,
                tileRow,tileCol,
                tileWidth,tileHeight,backColor;
    private int viewX,viewY,viewWidth,viewHeight,mapWidth,mapHeight;

	public TileMapRenderer(MapScreen map){
        this.map = map;
    }

    public final void init(int col,int row){
        int[] r = map.getViewport();
        viewX = r[0];
        viewY = r[1];
        viewWidth = r[2];
        viewHeight = r[3];
        int[] s = map.getSpriteBox();
        backColor = s[0];
        tileWidth = s[1];
        tileHeight = s[2];
        mapWidth = s[3];
        mapHeight = s[4];

        visibleCols = 15;
        visibleRows = 12;
        // Rows count multiplies tile width and columns count tile height; with 16x16 tiles the
        // buffer is 192 wide and 240 high.
        bufferWidth = visibleRows*tileWidth;
        bufferHeight = visibleCols*tileHeight;
        // Starts the buffer centred on the viewport, e.g. (192-176)/2 gives offsetX -8.
        offsetX = -1*((bufferWidth -viewWidth)/2);
        offsetY = -1*((bufferHeight-viewHeight)/2);
        shiftX = 0;
        shiftY = 0;
        tileRow = 0;
        tileCol = 0;

        // Must run before recenter or any scroll, which all draw into this buffer.
        buffer = Image.createImage(bufferWidth, bufferHeight);
        bufferGraphics = buffer.getGraphics();
        bufferGraphics.setColor(backColor);
        bufferGraphics.fillRect(0,0,bufferWidth,bufferHeight);

    }

    public final void recenter(){
		// First tile column under the viewport's left edge, in map pixels.
		tileCol = (map.getScrollX()+viewX) / tileWidth;
    	tileRow = (map.getScrollY()+viewY) / tileHeight;

        offsetX = tileCol*tileWidth-map.getScrollX();
        offsetY = tileRow*tileHeight-map.getScrollY();
        shiftX = tileCol*tileWidth ;
        shiftY = tileRow*tileHeight ;

        // Reduced into the buffer so paint can place the wrapped image with offset minus shift.
        shiftX %= bufferWidth;
        shiftY %= bufferHeight;

        bufferGraphics.setColor(backColor);
        bufferGraphics.fillRect(0,0,bufferWidth,bufferHeight);
        drawTiles(tileRow,tileCol,visibleCols,visibleRows);
    }

    public final void scrollX(int deltaX){
        offsetX -= deltaX;
        // Loops because one large delta can expose several tile columns; each pass fills the
        // column just past the right edge.
        while(offsetX+bufferWidth < viewX +viewWidth){
            drawTiles(tileRow,tileCol+visibleRows,visibleCols, 1);
            offsetX +=tileWidth;
            tileCol++;
             	
            shiftX += tileWidth;
            shiftX %= bufferWidth;
        }
        // Mirror case for the left edge; adding bufferWidth before the modulo keeps shiftX
        // non-negative.
        while(offsetX > viewX){
            drawTiles(tileRow,tileCol-1,visibleCols, 1);
            offsetX -= tileWidth;
            tileCol--;

            shiftX -= tileWidth;
            shiftX += bufferWidth;
            shiftX %= bufferWidth;
        }
    }

    public final void scrollY(int deltaY){
        offsetY -= deltaY;
        
        // Same wrapping as scrollX, one tile row per pass, growing rows at the bottom or top.
        while(offsetY+bufferHeight < viewY +viewHeight){
            drawTiles(tileRow+visibleCols,tileCol, 1, visibleRows);
            offsetY += tileHeight;
           	tileRow++;

            shiftY += tileHeight;
            shiftY %= bufferHeight;
        }
        while(offsetY > viewY){
            drawTiles(tileRow-1,tileCol, 1, visibleRows);
            offsetY -= tileHeight;
            tileRow--;

            shiftY -= tileHeight;
            shiftY += bufferHeight;
            shiftY %= bufferHeight;
        }
    }

    // Redraws the given block of tiles into their wrapped cells of the buffer.
    private void drawTiles(int row,int col,int width,int height){
            for ( int i = row; i < row+width;i++){
                // Rows and columns outside the map are skipped, leaving the background fill in
                // their cells.
                if(i<0 || i>mapWidth) continue;
         		for ( int j = col; j < col+height; j++){
                    if(j<0 || j>=mapHeight) continue;
					int tile_x = j*tileWidth;
					int tile_y = i*tileHeight;
                        // Wraps map column j into its buffer cell, e.g. column 14 with 12 columns
                        // lands at cell 2.
                        int cell_x = j%visibleRows*tileWidth;
                        int cell_y = i%visibleCols*tileHeight;
                        bufferGraphics.setClip(cell_x,cell_y,tileWidth,tileHeight);
                       bufferGraphics.setColor(backColor);
                       bufferGraphics.fillRect(cell_x,cell_y,tileWidth,tileHeight);

					// Row-major index with mapHeight as the row stride.
					int tile_index =  tile_y/tileHeight*mapHeight+tile_x/tileWidth;
					if(tile_index < mapHeight*mapWidth){
        	           map.paint(bufferGraphics,cell_x,cell_y,tile_index);
                       bufferGraphics.setClip(0,0,bufferWidth,bufferHeight);
      			}                       
         		}
        	}        
    }

    public final void paint(Graphics g){
        g.setColor(backColor);
        // Clears a fixed 240x320 screen before the four buffer copies.
        g.fillRect(0,0,240,320);
        // Four copies cover the buffer shifted left, right, up and down so the wrapped halves meet
        // on screen.
        g.drawImage(buffer, offsetX -shiftX, offsetY-shiftY, Graphics.TOP | Graphics.LEFT);
        g.drawImage(buffer, offsetX +bufferWidth-shiftX, offsetY-shiftY, Graphics.TOP | Graphics.LEFT);
        g.drawImage(buffer, offsetX -shiftX, offsetY+bufferHeight -shiftY, Graphics.TOP | Graphics.LEFT);
        g.drawImage(buffer, offsetX +bufferWidth-shiftX, offsetY+bufferHeight-shiftY, Graphics.TOP | Graphics.LEFT);
    }
    
}
