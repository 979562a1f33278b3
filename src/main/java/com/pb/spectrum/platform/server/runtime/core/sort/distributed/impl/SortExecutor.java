/*
 * Runs one node's share of a distributed sort. numSorters DistributedSorters each read SortRecords
 * from their own gzip-compressed GET connection to requestUrl, sort them with their own row
 * sorter, and run on a private thread pool. Once every sorter has finished, reply merges their
 * sorted SortIndex iterators and POSTs the merged records, gzip-compressed, to responseUrl. The
 * sort must complete before reply opens the response connection. Every connection carries the
 * system token as a bearer credential.
 */
package com.pb.spectrum.platform.server.runtime.core.sort.distributed.impl;

import com.g1.dcg.server.security.SecurityHelper;
import com.g1.dcg.stage.sort.RowSorterFactory;
import com.g1.dcg.stage.sort.SortColumn;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.impl.Deserializer;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.impl.Serializer;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.impl.SerializerFactory;
import com.pb.spectrum.platform.server.runtime.core.sort.SortIndex;
import com.pb.spectrum.platform.server.runtime.core.sort.SortIndexRowSorter;
import com.pb.spectrum.platform.server.runtime.core.sort.distributed.SortRecord;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SortExecutor implements Callable<Object>{
    private static final Logger logger = LoggerFactory.getLogger(SortExecutor.class);
    
    private String id;
    private URL requestUrl;
    private URL responseUrl;
    private SortColumn[] sortColumns;
    private int numSorters;
    private RowSorterFactory rowSorterFactory;
    /**
     * Each SortExecutor owns its own cached pool, sized by however many sorters it submits.
     */
    private ExecutorService executor = Executors.newCachedThreadPool();
    private SecurityHelper securityHelper;
    private SerializerFactory serializerFactory;

    public SortExecutor(String id, URL requestUrl, URL responseUrl, SortColumn[] sortColumns, int numSorters, 
            RowSorterFactory rowSorterFactory, SecurityHelper securityHelper, SerializerFactory serializerFactory) {
        this.id = id;
        this.requestUrl = requestUrl;
        this.responseUrl = responseUrl;
        this.sortColumns = sortColumns;
        this.numSorters = numSorters;
        this.rowSorterFactory = rowSorterFactory;
        this.securityHelper = securityHelper;
        this.serializerFactory = serializerFactory;
    }

    @Override
    public Object call() throws Exception {
        List<Iterator<SortIndex>> iterators = sort();
        reply(iterators);
        return null;
    }
    
    private List<Iterator<SortIndex>> sort() throws Exception{
        //submit the sorters to the executor
        List<Future<Iterator<SortIndex>>> futures = new ArrayList<Future<Iterator<SortIndex>>>();
        List<DistributedSorter> sorters = new ArrayList<>();
        // With numSorters of zero, no request connections are opened and the merge receives an
        // empty list.
        for(int x=0; x<numSorters; ++x){
            //each sorter gets its own row sorter and its own input connection
            SortIndexRowSorter rowSorter = (SortIndexRowSorter) rowSorterFactory.create(Arrays.asList(sortColumns));
            Deserializer deserializer = serializerFactory.createDeserializer();
            // Each call opens a new GET connection, so three sorters mean three concurrent
            // requests against the same requestUrl.
            deserializer.initialize(createInputStream());
            SortRecordIterator iter = new SortRecordIterator(deserializer);
            // The random id tells apart sorters that share the same sort id.
            String sorterId = UUID.randomUUID().toString();
            DistributedSorter sorter = new DistributedSorter(id, sorterId, rowSorter, iter);
            sorters.add(sorter);
            futures.add(executor.submit(sorter));
        }
        
        List<Iterator<SortIndex>> iterators = new ArrayList<>();
        
        InterruptedException interrupted = null;
        
        //wait for each sorter to be finished sorting
        for(Future<Iterator<SortIndex>> future : futures){
            try {
                iterators.add(future.get());
            } catch (InterruptedException e) {
                interrupted = e;
            }
        }
        
        //if interrupted then empty all requests and re-interrupt this thread
        if(interrupted != null){
            for(Iterator<SortIndex> replyIters : iterators){
                while(replyIters.hasNext()){
                    replyIters.next();
                }
            }
            Thread.currentThread().interrupt();
        }
        return iterators;
    }
    
    //merge the sorted results and send them back over the response connection
    private void reply(List<Iterator<SortIndex>> iterators) throws Exception{
        MergingIterator<SortIndex> mergingIterator = new MergingIterator<SortIndex>(iterators);
        
        //the response connection is opened only once sorting has finished
        Serializer serializer = serializerFactory.createSerializer();
        long start = System.currentTimeMillis();
        try {
            serializer.initialize(createOutputStream());
            
            while(mergingIterator.hasNext()){
                
                SortIndex sortIndex = mergingIterator.next();
                
                // Each merged SortIndex is turned back into the SortRecord type that the sorters
                // read, carrying both keys and data.
                SortRecord sortRecord = new SortRecord(sortIndex.getKeys(), sortIndex.getData());
                
                serializer.serialize(sortRecord);
            }
        } finally {
            serializer.close();
            long end = System.currentTimeMillis();
            logger.info("Write time: {}ms", (end-start));
        }        
    }
    
    private InputStream createInputStream() throws IOException, Exception {
        HttpURLConnection hc = (HttpURLConnection) requestUrl.openConnection();
        // The same system token is sent on request and response connections; it is fetched anew
        // for each connection.
        hc.setRequestProperty("Authorization", "Bearer " + securityHelper.getSystemToken());
        hc.setRequestProperty("Content-Type", "application/octet-stream");
        hc.setRequestMethod("GET");
        hc.setDoInput(true);
        hc.setDoOutput(false);
        // getInputStream sends the GET, and the GZIPInputStream constructor reads the gzip header,
        // so this blocks until the server starts replying.
        return new GZIPInputStream(new BufferedInputStream(hc.getInputStream()));
    }
    
    private OutputStream createOutputStream() throws IOException, Exception {
        HttpURLConnection hc = (HttpURLConnection) responseUrl.openConnection();
        hc.setRequestProperty("Authorization", "Bearer " + securityHelper.getSystemToken());
        hc.setRequestProperty("Content-Type", "application/octet-stream");
        hc.setRequestMethod("POST");
        hc.setDoOutput(true);
        hc.setDoInput(false);
        // Chunked streaming sends the body as it is written, instead of buffering it all to
        // compute a Content-Length.
        hc.setChunkedStreamingMode(0); // Use default chunk size
        return new GZIPOutputStream(new BufferedOutputStream(hc.getOutputStream()));
    }

    /**
     * Reads one record ahead: hasNext is true while the lookahead is non-null, so a null from the
     * deserializer marks the end of the stream.
     */
    private class SortRecordIterator implements Iterator<SortRecord>, Closeable {

        private SortRecord current;
        private Deserializer deserializer;

        SortRecordIterator(Deserializer deserializer) throws Exception{
            this.deserializer = deserializer;
            // The first record is read here, so building the iterator already consumes the start
            // of the stream and can throw.
            current = deserializer.next(SortRecord.class);
        }

        @Override
        public boolean hasNext() {
            return current != null;
        }

        @Override
        public SortRecord next() {
            // Calling next after the end returns null rather than throwing NoSuchElementException.
            SortRecord next = current;
            try {
                current = deserializer.next(SortRecord.class);
                return next;
            } catch (Exception e) {
                //a failed read is rethrown unchecked
                throw new RuntimeException(e);
            }
        }

        @Override
        public void close() {
            try {
                deserializer.close();
            } catch (Exception e) {
                // A failure while closing the deserializer is rethrown unchecked, as
                // Closeable.close is overridden here without a throws clause.
                throw new RuntimeException(e);
            }
        }
    }
}
