/*
 * Names byte-size units from bytes up and converts between them by shifting ten bits per step.
 * Each constant overrides toBytes, and valueByName maps text to a unit. The two convert methods
 * walk ordinals upward to express a count in larger units and return a Size holding one or more
 * value and unit pairs. Declaration order matters, because those methods and Size rely on
 * ordinal() and values().
 */
package com.alvitra.slex;

public enum SizeUnit
{
	BYTES("bytes", "B") {
        public long toBytes(long size) {
            return size;
        }
    },
	KILOBYTES("Kb", "K") {
		public long toBytes(long size) {
			return size << 10;
		}
	},
	MEGABYTES("Mb", "M") {
		public long toBytes(long size) {
			return size << 20;
		}
	},
	GIGABYTES("Gb", "G") {
		public long toBytes(long size) {
			return size << 30;
		}
	},
	TRABYTES("Tb", "T") {
		public long toBytes(long size) {
			return size << 40;
		}
	};
	
    private String[]  names;
    private static final long mask = 0x0FFFFFFFFFFFFC00L;

	private SizeUnit(String ... names) {
		this.names = names;
    }
	
	public long toBytes(long size) {
        throw new AbstractMethodError();
    }
	
	public String getName() {
		return names[0];
	}
	
	public String[] getNames() {
		return names;
	}
	
	/**
	 * Compares each unit's long and short names ignoring case, so "mb", "Mb" and "M" all give
	 * MEGABYTES; an unknown name throws instead of returning null.
	 */
	public static SizeUnit valueByName(String name){
		for (SizeUnit sizeUnit : SizeUnit.values()){
			for (String n : sizeUnit.getNames()){
				if (n.equalsIgnoreCase(name)){
					return sizeUnit;
				}
			}
		}
		throw new IllegalArgumentException("SizeUnit with name '" + name + "' doesn't exist.");
		
	}
	
	public static Size convertToBestEvent(long size, SizeUnit sizeUnit){
	    int i = sizeUnit.ordinal();
	    
	    // Steps up a unit only while size is positive and has no bits outside mask, whose ten
	    // lowest bits are clear, so size must be an exact multiple of 1024: 2048 bytes becomes 2
	    // Kb, 3000 bytes stays.
	    while (i < SizeUnit.values().length - 1 && size > 0 && (size & mask) == size){
	        size = size >> 10;
	        i++;
	    }
	    
	    return new Size(size, SizeUnit.values()[i]);
	}

    public static Size convertToBestFractional(long size, SizeUnit sizeUnit){
        int i = sizeUnit.ordinal();

        long temp, value;
        Size result = null;
        
        // Splits size into 1024-based digits, lowest unit first, skipping zero remainders: 1536
        // bytes leaves 512 bytes here, then 1 Kb is added after the loop.
        while (i < SizeUnit.values().length - 1 && size >= 1024){
            temp = size >> 10;
            
            // temp includes integer part
            value = size - (temp << 10);
            
            if (value != 0){
                if(result == null){
                    result = new Size(value, SizeUnit.values()[i]);
                }else{
                    result.add(value, SizeUnit.values()[i]);
                }
            }
            
            size = temp;
            i++;
        }

        if(result == null){
            result = new Size(size, SizeUnit.values()[i]);
        }else{
            result.add(size, SizeUnit.values()[i]);
        }
        
        return result;
    }
	
	/**
	 * Pairs are stored in ascending unit order; the last pair added is the largest unit, and it is
	 * the pair getSize and getUnit return.
	 */
	public static class Size{
	    
	    private long sizes[] = new long[SizeUnit.values().length];
	    private SizeUnit units[] = new SizeUnit[SizeUnit.values().length];
	    private int length = 0;
	    
	    Size(long size, SizeUnit unit){
	        sizes[0] = size;
	        units[0] = unit;
	        length += 1;
	    }
	    
	    public long getSize(){
	        return sizes[length - 1];
	    }
	    
        public SizeUnit getUnit(){
            return units[length - 1];
        }
	    
	    public void add(long size, SizeUnit sizeUnit){
	        sizes[length] = size;
	        units[length] = sizeUnit;
	        length += 1;
	    }
	    	    
        public String toString(){
            String result = "";
            
            for (int i = length - 1; i >= 0; i--){
                if(i < length - 1){
                    result += " ";
                }
                
                result += sizes[i] + " " + units[i].getName();
            }
            
            return result;
        }
        
        /**
         * Folds the lower pairs into bytes and scales them by 1/1024 per ordinal of the top unit:
         * 1 Kb plus 512 bytes gives 1 + 512/1024 = 1.5, printed as "1.5 Kb" at precision 1.
         */
        public String toStringWithPrecision(int precision){
            if(length > 1){
                double value = 0;
                double weight;
                
                for (int i = length - 2; i >= 0; i--){
                    value += units[i].toBytes(sizes[i]);
                    
                }
                
                // TODO-- handle this properly in case then size is greater than 1 Zettabyte
                weight = 1;
                for (int i = 0; i < units[length - 1].ordinal(); i++){
                    weight = weight / 1024;
                }
                
                value = sizes[length - 1] + value * weight; 
                return String.format("%." + precision + "f", value) + " " + units[length - 1].getName();
            }else{
                return sizes[length - 1] + " " + units[length - 1].getName();
            }
        }
    };	
}
