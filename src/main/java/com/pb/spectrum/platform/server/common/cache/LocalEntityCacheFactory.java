/*
 * Keeps everything in this JVM's memory: one cache per entity class, plus named locks and named
 * latches, each created on first request and then reused. A cache reads an entity's key by
 * reflection from the Id field it finds when the cache is created. A cache's per-key locks are
 * removed once the key's entry is gone and no thread holds them. lockAndGet therefore retries when
 * it lands on a lock that was just removed.
 */
package com.pb.spectrum.platform.server.common.cache;

import com.pb.spectrum.api.cache.EntityCache;
import com.pb.spectrum.api.cache.EntityCacheFactory;
import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.lock.DestroyableCountDownLatch;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * In-memory entity caches (one per entity class, keyed by the entity's {@link Id} field), named locks and named
 * latches.
 */
class LocalEntityCacheFactory implements EntityCacheFactory
{
	private final Map<Class<?>, LocalEntityCache<?, ?>> caches = new ConcurrentHashMap<>();
	private final Map<String, ReentrantLock> locks = new ConcurrentHashMap<>();
	private final Map<String, Latch> latches = new ConcurrentHashMap<>();

	@Override
	@SuppressWarnings("unchecked")
	public <K, V> EntityCache<K, V> getCache(Class<V> entityClass)
	{
		return (EntityCache<K, V>) caches.computeIfAbsent(entityClass, c -> new LocalEntityCache<>(idField(c)));
	}

	@Override
	public Lock createLock(String key)
	{
		// The same ReentrantLock is returned for the same key; this factory never removes these
		// named locks from its map.
		return locks.computeIfAbsent(key, k -> new ReentrantLock());
	}

	@Override
	public DestroyableCountDownLatch createLatch(String name, int count)
	{
		// A later request with the same name returns the existing latch and ignores the new count,
		// until that latch is destroyed.
		return latches.computeIfAbsent(name, n -> new Latch(n, count));
	}

	private static Field idField(Class<?> entityClass)
	{
		// Searches the class and then its superclasses, stopping before Object, and takes the
		// first annotated field found; a class without one fails when its cache is first
		// requested.
		for (Class<?> c = entityClass; c != null && c != Object.class; c = c.getSuperclass())
		{
			for (Field field : c.getDeclaredFields())
			{
				if (field.isAnnotationPresent(Id.class))
				{
					// Lets put read the id even when the field is private.
					field.setAccessible(true);
					return field;
				}
			}
		}
		throw new IllegalArgumentException("No @Id field in " + entityClass.getName());
	}

	private final class Latch implements DestroyableCountDownLatch
	{
		private final String name;
		private final CountDownLatch latch;

		private Latch(String name, int count)
		{
			this.name = name;
			this.latch = new CountDownLatch(count);
		}

		@Override
		public void countDown()
		{
			latch.countDown();
		}

		@Override
		public boolean await(long timeout, TimeUnit unit) throws InterruptedException
		{
			return latch.await(timeout, unit);
		}

		@Override
		public void destroy()
		{
			// Removes the entry only while this latch is still the one mapped, so destroying an
			// old latch cannot drop a newer latch with the same name.
			latches.remove(name, this);
		}
	}

	private static final class LocalEntityCache<K, V> implements EntityCache<K, V>
	{
		private final Field idField;
		private final Map<K, V> entries = new ConcurrentHashMap<>();
		private final Map<K, ReentrantLock> locks = new ConcurrentHashMap<>();

		private LocalEntityCache(Field idField)
		{
			this.idField = idField;
		}

		@Override
		public V get(K key)
		{
			return entries.get(key);
		}

		@Override
		@SuppressWarnings("unchecked")
		public void put(V entity)
		{
			try
			{
				// A null id is rejected because ConcurrentHashMap cannot hold a null key; an
				// entity whose id is already present replaces the earlier entry.
				K key = (K) idField.get(entity);
				if (key == null)
				{
					throw new IllegalArgumentException("Entity has no id: " + entity);
				}
				entries.put(key, entity);
			}
			catch (IllegalAccessException e)
			{
				throw new IllegalStateException(e);
			}
		}

		@Override
		public V remove(K key)
		{
			V removed = entries.remove(key);
			// Once the entry is gone, the key's lock can be dropped too.
			dropLock(key);
			return removed;
		}

		@Override
		public V lockAndGet(K key)
		{
			// Loops when the lock just acquired has been removed from the map meanwhile. It
			// returns while still holding the lock, which the caller must release with unlock, and
			// the value is null when the key has no entry.
			while (true)
			{
				ReentrantLock lock = locks.computeIfAbsent(key, k -> new ReentrantLock());
				lock.lock();
				// a lock leaves the map only while its remover holds it: holding it now, it is current if still mapped
				if (locks.get(key) == lock)
				{
					return entries.get(key);
				}
				lock.unlock();
			}
		}

		@Override
		public void unlock(K key)
		{
			ReentrantLock lock = locks.get(key);
			if (lock != null && lock.isHeldByCurrentThread())
			{
				// Removes the lock on the last release of a key without an entry, while still
				// holding it, which is what lockAndGet's check depends on; a thread that does not
				// hold the lock changes nothing.
				if (lock.getHoldCount() == 1 && !entries.containsKey(key))
				{
					locks.remove(key, lock);
				}
				lock.unlock();
			}
		}

		/** Drops the key's lock once its entry is gone, unless some thread holds it (its unlock drops it then). */
		private void dropLock(K key)
		{
			ReentrantLock lock = locks.get(key);
			// tryLock skips a lock that another thread holds instead of waiting for it; a hold
			// count of 1 means this thread did not already hold it.
			if (lock != null && lock.tryLock())
			{
				try
				{
					if (lock.getHoldCount() == 1 && !entries.containsKey(key))
					{
						locks.remove(key, lock);
					}
				}
				finally
				{
					lock.unlock();
				}
			}
		}
	}
}
