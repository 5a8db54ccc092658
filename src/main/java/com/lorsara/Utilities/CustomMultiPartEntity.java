/*
 * Wraps a multipart HTTP entity so that the bytes written while it is sent are counted and
 * reported. writeTo passes the parent a CountingOutputStream around the real stream. Each write
 * goes through that stream, which forwards the bytes and then calls the listener with the running
 * total so far. The entity and its counting stream share one listener.
 */
package com.lorsara.Utilities;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

public class CustomMultiPartEntity extends MultipartEntity      
{    
	 
	        private final ProgressListener listener;    
	            
	        /**
	         * The listener is not checked for null; a null listener makes the first counted write
	         * throw NullPointerException.
	         */
	        public CustomMultiPartEntity(ProgressListener listener)    
	        {    
	            super();    
	            this.listener = listener;    
	        }    
	            
	        public CustomMultiPartEntity(final HttpMultipartMode mode, final ProgressListener listener)    
	        {    
	            super(mode);    
	            this.listener = listener;    
	        }    
	            
	        public CustomMultiPartEntity(HttpMultipartMode mode, final String boundary,     
	                final Charset charset, final ProgressListener listener)    
	        {    
	            super(mode, boundary, charset);    
	            this.listener = listener;    
	        }    
	         
	         @Override  
	        public void writeTo(OutputStream outstream) throws IOException  
	        {  
	            // Each writeTo call builds a new counting stream, so the total restarts at zero
	            // every time the entity is written.
	            super.writeTo(new CountingOutputStream(outstream, this.listener));  
	        }      
	        
	        public static class CountingOutputStream extends FilterOutputStream    
	        {   
	            
	            private final ProgressListener listener;    
	            /**
	             * Running byte total, kept as an int, so it wraps to negative after 2,147,483,647
	             * bytes.
	             */
	            private int transferred;    
	                
	            public CountingOutputStream(final OutputStream out, final ProgressListener listener)    
	            {    
	                super(out);    
	                this.listener = listener;    
	                this.transferred = 0;    
	            }    
	           
	            public void get(){
	    	       }
	         @Override    
	            public void write(byte[] b, int off, int len) throws IOException    
	            {    
	                // The bytes are forwarded before the count changes, so if the write throws,
	                // neither the total nor the listener is updated. For example, writes of 100
	                // and then 50 bytes report 100 and then 150.
	                out.write(b, off, len);    
	                this.transferred += len;    
	                this.listener.transferred(this.transferred);    
	            }    
	        
	            @Override    
	            public void write(int b) throws IOException    
	            {    
	                out.write(b);    
	                // A single-byte write adds exactly one to the total before reporting it.
	                this.transferred++;    
	                this.listener.transferred(this.transferred);    
	            }    
	        }    
	           
	        public interface ProgressListener    
	        {  
	        	/**
	        	 * Interface fields are implicitly public static final, so this is the constant 0
	        	 * and no listener can change it.
	        	 */
	        	public int currentFileSize = 0;
	            void transferred(int num);    
	        }    
	}
