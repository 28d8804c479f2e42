package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request;

import java.util.logging.Logger;

/**
   *报文头示结构报文数据结构.
  typedef struct{
 
 	int nTotalLen;      	报文总长度
  	int nTaskSN;		请求任务序号
	int nCommand;         报文请求指令
		
           
} REQUEST_HEAD ;
  
  */
    

public interface IRequest {
      
    int getTotalLength();
    
    int getTaskSN();    
    
    int getCommand() ;    
    
    /**
     * encode must run before getRequestMsg returns the header fields plus message bytes.
     */
    void encode();     
    
    void recordLog(Logger logger);
    
    byte[] getRequestMsg();
}
