package com.pb.spectrum.platform.server.runtime.core.datasource.jdbc.impl;

import java.sql.Driver;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Cache for JDBC drivers.
 * 
 */
public class JdbcDriverCache {
    
    private ConcurrentMap<CacheKey,Driver> cachedDrivers = new ConcurrentHashMap<CacheKey,Driver>();

    private AtomicLong hits = new AtomicLong();

    private AtomicLong misses = new AtomicLong();

    /**
     * Returns the cached driver, or loads a new one with the given class loader and caches it.
     * 
     * @param name Name of driver.
     * @param classname Driver classname.
     * @param classLoader Class loader used to load the driver class.
     * @return Driver instance.
     * @throws ClassNotFoundException Thrown if the given {@code className} cannot be found and loaded
     */
    public Driver getDriver(String name, String classname, ClassLoader classLoader) throws ClassNotFoundException {
        if (classname == null) {
            throw new IllegalArgumentException("Cannot load driver with null Driver classname");
        }
        
        try {
            CacheKey key = new CacheKey(name, classname);
            Driver driver = cachedDrivers.get(key);
            if (driver == null) {
                driver = createDriver(classname, classLoader);
                addToCache(key, driver);
                this.misses.incrementAndGet();
            } else {
                this.hits.incrementAndGet();
            }

            return driver;
        } catch (RuntimeException e) {
            throw e;
        } catch (ClassNotFoundException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
        
    /**
     * Unloads driver from the cache container
     * 
     * @param name Name of driver.
     * @param classname Driver classname.
     */
    void removeDriver(String name, String classname) {
        cachedDrivers.remove(new CacheKey(name, classname));
    }
    
    /**
     * @return Snapshot of statistics for the cache.
     */
    public Statistics getStatistics() {
        return new Statistics();
    }
    
    /**
     * Place the driver in a cache.
     * 
     * @param key the key name of driver
     * @param driver the driver instance
     */
    private void addToCache(CacheKey key, Driver driver) {
        cachedDrivers.putIfAbsent(key, driver);
    }
    
    /**
     * Loads the driver class with the given class loader and instantiates it.
     * 
     */
    private static Driver createDriver(String classname, ClassLoader cl) 
            throws ClassNotFoundException {
        
        try {
            Class<?> driverClass = cl.loadClass(classname);
            return (Driver) driverClass.newInstance();
        } catch (InstantiationException e) {
            Exception cause = (Exception) e.getCause();
            if (cause instanceof ClassNotFoundException) {
                throw (ClassNotFoundException) cause;
            } else if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            
            throw new RuntimeException(e.getCause());
        } catch (IllegalAccessException e) {
            Exception cause = (Exception) e.getCause();
            if (cause instanceof ClassNotFoundException) {
                throw (ClassNotFoundException) cause;
            } else if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            
            throw new RuntimeException(e.getCause());
        }
    }
    
  /**
   * Statistics for the JDBC Driver cache.
   */
   public class Statistics {
   
      private long cacheHits;
      
      private long cacheMisses;
      
      private int cacheSize;
      
      /**
       * Initialize statistics.
       */
      Statistics() {
          this.cacheHits = hits.get();
          this.cacheMisses = misses.get();
          this.cacheSize = cachedDrivers.size();
      }

      public long getHits() {
          return cacheHits;
      }

      public long getMisses() {
          return cacheMisses;
      }

      /**
       * Size of cache.
       * 
       * @return Size of cache.
       */
      public int getSize() {
         return cacheSize;
      }
      
      @Override
      public String toString() {
          StringBuilder stats = new StringBuilder();
          stats.append("[Hits=").append(cacheHits)
             .append(", Misses=").append(cacheMisses)
             .append(", Size=").append(cacheSize)
             .append("]");
          
          return stats.toString();
      }
   }

   /**
    * Cache keys are implicitly linked to a particular driver definition, thus a separate
    * cache key class.
    */
   private static class CacheKey {
       
       private String name;
       
       private String classname;
       
       CacheKey(String name, String classname) {
           this.name = name;
           this.classname = classname;
       }

       @Override
       public int hashCode() {
           final int prime = 31;
           int result = 1;
           result = prime * result + ((this.name == null) ? 0 : this.name.hashCode());
           result = prime * result + ((this.classname == null) ? 0 : this.classname.hashCode());
           return result;
       }

       @Override
       public boolean equals(Object obj) {
           boolean isEqual = true;
           if (this == obj) {
               isEqual = true;
               
           } else if (obj == null) {
               isEqual = false;
               
           } else if (getClass() != obj.getClass()) {
               isEqual = false;
               
           } else {
               CacheKey other = (CacheKey) obj;
               if (this.classname == null && other.classname != null) {
                   isEqual = false;
                   
               } else if (this.classname != null 
                       && !this.classname.equals(other.classname)) {
                   isEqual = false;
                   
               } else if (this.name == null && other.name != null) {
                   isEqual = false;
                   
               } else if (this.name != null 
                       && !this.name.equals(other.name)) {
                   isEqual = false;
               }
           }   
           
           return isEqual;
       }
   }
}
