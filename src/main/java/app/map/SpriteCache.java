package app.map;

import app.core.res.FrameBank;

/**
 * Fixed-size cache of loaded MapData frames keyed by frameIndex; current is the frame last
 * selected and the one drawn and measured.
 */
public final class SpriteCache {
    private MapData[] cells;
    private MapData current;
    private FrameBank data;
    private int capacity = 0;
    private int nextSlot = 0;

    public SpriteCache(String filename, int capacity){
		try {
			data = new FrameBank(filename);
			data.load();
		} catch (Exception e) {
			throw new RuntimeException(new StringBuffer().append("error when new SimpleGroups's binData!")
					.append(e.getMessage()).toString());
		}
        this.capacity = capacity;
        cells = new MapData[this.capacity];
        current = null;
    }

    public final void drawAt(int x,int y,int transform,boolean left){
        // Does nothing until a frame has been selected.
        if (current == null) return;
        current.paintTiles(x, y, transform, left);
    }

    public final int getWidth(){
        if(current != null) {
            return current.pixelWidth;
        }
        // -1 signals that no frame is selected.
        return -1;
    }

    public final int getHeight(){
        if(current != null) {
            return current.pixelHeight;
        }
        return -1;
    }

    public final int getAnchorX(){
        if(current != null) return current.anchorX;
        return 0;
    }

    public final int getAnchorY(){
        if(current != null) return current.anchorY;
        return 0;
    }

    public final MapData setFrame(int index){
        // Fast path when the same frame is asked for twice in a row.
        if( current != null && current.frameIndex == index)
            return current;
        int i;
        for(i=0; i<capacity; ++i) {
            if(cells[i] != null && cells[i].frameIndex == index) {
                current = cells[i];
                return current;
            }
        }
        // First empty slot is filled before any eviction.
        for(i=0; i<capacity; ++i)
            if(cells[i] == null) {
                cells[i] = new MapData(index);
                cells[i].load(data.getSharedData(),data.getEntry(index));
                current = cells[i];
                return current;
            }
            
        // cache full: replace the slots in round-robin order
        // Once every slot is used, the slot at nextSlot is replaced and nextSlot advances modulo
        // capacity, so capacity must be above zero.
        current = new MapData(index);
        current.load(data.getSharedData(),data.getEntry(index));
        cells[nextSlot].clear();
        cells[nextSlot] = current;
        nextSlot ++; nextSlot %= capacity;
        return current;
        
    }
}
