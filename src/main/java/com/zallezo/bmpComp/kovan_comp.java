/*
 * Run-length compresses the first 1024 bytes of a buffer, then escapes control bytes in the
 * result. kovan_compress runs the two steps in order: Compress_kovan fills a 2000-byte scratch
 * buffer, Escape_kovan writes from it into escape_buf, and the escaped bytes are appended to
 * SignHexString as uppercase hex.
 */
package com.zallezo.bmpComp;

public class kovan_comp {
		 
		 /**
		  * Appended to on each kovan_compress call and never cleared, so a second call on one
		  * instance leaves both outputs concatenated.
		  */
		 private String SignHexString = new String();
		 /**
		  * Reused across calls; only the first length returned by kovan_compress holds the current
		  * output.
		  */
		 private byte [] escape_buf= new byte [3000];
		 
		 public String  rtn_hString()
		 {
			 return SignHexString;
		 }
		 
		 public byte [] rtn_SignByte()
		 {
			 return escape_buf;
		 }
		 
		 /**
		  * OrgData must hold at least 1024 bytes, since Compress_kovan reads exactly that many.
		  */
		 public int kovan_compress(  byte[] OrgData ){
			 byte [] com_buf =  new byte[2000];
			 int loop;
			 int compsize ;
	         compsize =  Compress_kovan( com_buf, OrgData , 1024);  //com_buf 가 압축된데이터 ,  OrgData 가 원본데이터 (앞 1024바이트 압축)
	         int signlen = Escape_kovan( escape_buf, com_buf, compsize); //escape_buf 가 이스케이프 처리된 데이터
	          for (loop = 0; loop < signlen; loop++ ) {
	        	 SignHexString += String.format("%02X", escape_buf[loop]);
				  }
			 return signlen;
		 }

		 public int Escape_kovan(byte[] esc_buf, byte[] org_buf, int org_size )
		 {
			 int esc_size=0, i;
			 
			 for (i = 0; i < org_size; i++ ) {
				// Java bytes are signed, so only 0x00 to 0x1F match; 0x80 and above are negative
				// and pass through unchanged. Example: 0x03 becomes 23 43.
				if ((org_buf[i]<=0x1F)&&(org_buf[i]>=0x00)){
			        esc_buf[esc_size++] = 0x23;
			        esc_buf[esc_size++] = (byte)(org_buf[i]^0x40);
			    } else if ( org_buf[i]==0x23 ) {
			    	esc_buf[esc_size++] = 0x23;
			        esc_buf[esc_size++] = (byte)(org_buf[i]^0x40);
			    }else {
			        esc_buf[esc_size++] = org_buf[i];
			    }
			 }   
			 return esc_size;
		 }


		 
		 
		 /**
		  * Runs of four or more equal bytes become 0x55, count, value; shorter runs are copied as
		  * they are, each literal 0x55 followed by 0x00. org_size must be at least 1, because
		  * element 0 is read before the loop.
		  */
		 public int Compress_kovan( byte[] comp_buf, byte[] org_buf, int org_size )
		 {
		     byte before, current;
		     int nextpos;
		     int comp_size=0, before_pos=0, count=1;
		     int i, num_runs;

		     before = org_buf[before_pos];
		     
		     for ( nextpos = 1; nextpos < org_size ; nextpos++ ) {
		        current = org_buf[nextpos];

		        if ( before == current )  {
		            count++;
		        }else {
		            if (count >= 4) {
		                comp_buf[comp_size++]=0x55;
		                num_runs = count;

		                while(num_runs > 0) {
		                    // A count over 255 cannot fit in one byte, so 255 is written and a new
		                    // 0x55 marker begun: 300 copies of b give 55 FF b 55 2D b.
		                    if ( num_runs > 255 ) {
		                        
		            	        comp_buf[comp_size++]=(byte)0xFF;
		            	        comp_buf[comp_size++]=org_buf[before_pos];
		            	        num_runs = num_runs - 255;
		                        comp_buf[comp_size++]=0x55;
		                    }else{
		                        
		                    	comp_buf[comp_size++]=(byte)num_runs;
		            	        comp_buf[comp_size++]=org_buf[before_pos];
		                        num_runs=0;
		                    }
		                }
		            }else {
		            	 for ( i = before_pos; i < (count+before_pos); i++ ){
		            		 // Every byte of a short run equals org_buf[before_pos], so this one
		            		 // test covers each copy.
		            		 if (org_buf[before_pos] ==0x55){
				            	 comp_buf[comp_size++] = org_buf[i];
								 comp_buf[comp_size++] = 0x00;
				            	}else{
				            		comp_buf[comp_size++] = org_buf[i];
				            	}
			            	 
		                  }
		            }
		            count=1;
		            before=current;
		            before_pos=nextpos;
		        }
		    }

		      // The loop flushes a run only when the value changes, so the final run is written
		      // here.
		      if (count >= 4) {
		            comp_buf[comp_size++]=0x55;
		            num_runs = count;

		            while(num_runs > 0) {
		                if ( num_runs > 255 ) {
		                    comp_buf[comp_size++]=(byte)0xFF;
		        	        comp_buf[comp_size++]=org_buf[before_pos];
		        	        num_runs = num_runs - 255;
		                    comp_buf[comp_size++]=0x55;
		                }else {
		                    comp_buf[comp_size++]=(byte)num_runs;
			                comp_buf[comp_size++]=org_buf[before_pos];
		                    num_runs=0;
		                }
		            }
		        }else {
		        	 for ( i = before_pos; i < (count+before_pos); i++ ) {
	            		 if (org_buf[before_pos] ==0x55){
	            			 comp_buf[comp_size++] = org_buf[i];
							 comp_buf[comp_size++] = 0x00;
	            	 		}else {
	            	 			comp_buf[comp_size++] = org_buf[i];
	            	 		}
	            	 }
		        }
			 return comp_size;
		 }
	

		 
}
