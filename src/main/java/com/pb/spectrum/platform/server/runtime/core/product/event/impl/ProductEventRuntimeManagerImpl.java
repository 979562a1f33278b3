/*
 * Turns plain serializable events into ProductEvent objects and sends them through a separately
 * set publisher, and delivers incoming ProductEvents to listeners held in one ProductEventSupport.
 * dispatch and dispatchSynch wrap the event and hand it to the publisher. dispatchEvent and
 * dispatchSynchEvent pass events straight to the support object. The publisher must be set before
 * either dispatch method runs, or the null field throws NullPointerException.
 */
package com.pb.spectrum.platform.server.runtime.core.product.event.impl;

import com.pb.spectrum.api.event.ProductEventException;
import com.pb.spectrum.api.event.ProductEventListener;
import com.pb.spectrum.platform.server.common.api.event.ProductEvent;
import com.pb.spectrum.platform.server.common.product.event.ProductEventSupport;
import com.pb.spectrum.platform.server.runtime.api.product.event.ProductEventRuntimePublisher;
import com.pb.spectrum.platform.server.runtime.core.product.event.ProductEventRuntimeManager;

import java.io.IOException;
import java.io.Serializable;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProductEventRuntimeManagerImpl implements ProductEventRuntimeManager {

    
    private static final Logger logger = LoggerFactory.getLogger(ProductEventRuntimeManager.class);
    
    private ProductEventRuntimePublisher productEventRuntimePublisher;
    
    /**
     * Created in the constructor and shared by listener registration, event wrapping and delivery.
     */
    private ProductEventSupport productEventSupport;
    
    
    public ProductEventRuntimeManagerImpl(){
        productEventSupport = new ProductEventSupport();
    }
    
    
    public void setProductEventRuntimePublisher(ProductEventRuntimePublisher productEventRuntimePublisher) {
        this.productEventRuntimePublisher = productEventRuntimePublisher;
    }


    /**
     * Fire-and-forget delivery: any exception from delivery is logged with the event and
     * swallowed.
     */
    @Override
    public void dispatchEvent(ProductEvent productEvent) {
        try{
            productEventSupport.dispatch(productEvent);
        }catch(Exception e){
            logger.error("Unable to dispatch event: " + productEvent, e );
        }

    }

    /**
     * Same delivery as dispatchEvent, but failures propagate to the caller.
     */
    @Override
    public void dispatchSynchEvent(ProductEvent productEvent) throws Exception {
        
        productEventSupport.dispatch(productEvent);

    }




    public void registerListener(Class<? extends Serializable> eventClass, ProductEventListener listener) {
        productEventSupport.registerListener(eventClass, listener);
    }


    public void unregisterListener(Class<? extends Serializable> eventClass, ProductEventListener listener) {
        productEventSupport.unregisterListener(eventClass, listener);
    }


    @Override
    public void dispatch(Serializable event) throws IOException {
        
        ProductEvent productEvent = productEventSupport.newProductEvent(event);
        
        productEventRuntimePublisher.dispatchEvent(productEvent);
        
    }

    public void dispatchSynch(Serializable event) throws ProductEventException{
        
        try{
            ProductEvent productEvent = productEventSupport.newProductEvent(event);
            
            productEventRuntimePublisher.dispatchSynchEvent(productEvent);
        
        }catch(ProductEventException e){
            throw e;
        }catch(Exception e){
            // Any other failure, including a NullPointerException from an unset publisher, becomes
            // the single element of a new ProductEventException. An existing ProductEventException
            // passes through the earlier catch unchanged.
            throw new ProductEventException(Collections.singletonList(e));
        }
    }

}
