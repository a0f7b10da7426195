/*
 * Creates executors whose threads are MyThread instances, named by NamedThreadFactory, which
 * record when each thread was built, started and began running. The callable bases MyCallable,
 * TraversalCallback and InsertCallable time their subclass's execute() and return a TimeRecord
 * subtype filled with the thread name, end time and elapsed time. When the task runs on a
 * MyThread, that result also gets the thread's construct and start times. TraversalModel and
 * InsertResult extend TimeRecord with the counts, class names, byte maps and phase timings that
 * the tasks produce.
 */
package insertcode.gradle.plugin.insertcodetool.util;

import com.hotfix.patchdispatcher.model.ClassIndexMappingModel;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MyThreadPool {

    /**
     * Returns a fixed pool of exactly cpuCount threads, named "<name>-thread-1",
     * "<name>-thread-2", and so on. Executors.newFixedThreadPool throws IllegalArgumentException
     * when cpuCount is not positive.
     */
    public static ExecutorService getCacheThreadPool(int cpuCount, String name) {
        return Executors.newFixedThreadPool(cpuCount, new NamedThreadFactory(name));
    }

    /**
     * A single worker, named "write-zip-thread-1", runs the submitted tasks one at a time in
     * submission order.
     */
    public static ExecutorService getSingleThreadPool() {
        return Executors.newSingleThreadExecutor(new NamedThreadFactory("write-zip"));
    }


    public static class NamedThreadFactory implements ThreadFactory {
        private final ThreadGroup threadGroup;

        /**
         * Starts at 1 for each factory, so each pool numbers its threads from 1 on its own.
         */
        private final AtomicInteger threadNumber = new AtomicInteger(1);

        public final String namePrefix;


        /**
         * Uses the security manager's thread group when one is installed, and otherwise the group
         * of the thread that builds the factory. A null or blank pool name falls back to "pool".
         */
        NamedThreadFactory(String poolName) {
            SecurityManager s = System.getSecurityManager();
            threadGroup = (s != null) ? s.getThreadGroup() : Thread.currentThread().getThreadGroup();
            if (null == poolName || "".equals(poolName.trim())) {
                poolName = "pool";
            }
            namePrefix = poolName + "-thread-";
        }

        @Override
        public Thread newThread(Runnable r) {
            // A stack size of 0 lets the JVM use its default. The new thread inherits the daemon
            // flag and priority of the creating thread, which the next steps reset.
            MyThread t = new MyThread(threadGroup, r, namePrefix + threadNumber.getAndIncrement(), 0);
            // Forcing non-daemon threads keeps the JVM alive until pooled tasks finish, and every
            // pool thread runs at normal priority whatever thread created it.
            if (t.isDaemon()) {
                t.setDaemon(false);
            }
            if (t.getPriority() != Thread.NORM_PRIORITY) {
                t.setPriority(Thread.NORM_PRIORITY);

            }
            return t;
        }
    }


    /**
     * Records three wall-clock times in milliseconds: constructTime when the thread is created,
     * startTime in start() just before the thread begins, and runTime when run() begins on the new
     * thread.
     */
    public static class MyThread extends Thread {
        public long constructTime;
        private long startTime;
        public long runTime;

        public MyThread(@Nullable ThreadGroup group, Runnable target, @NotNull String name, long stackSize) {
            super(group, target, name, stackSize);
            constructTime = System.currentTimeMillis();
        }

        @Override
        public void run() {
            runTime = System.currentTimeMillis();
            super.run();

        }

        @Override
        public synchronized void start() {
            // Because startTime is set before super.start(), the started thread, and so the
            // callables below, see a value that is already filled in.
            startTime = System.currentTimeMillis();
            super.start();
        }
    }


    /**
     * Times are epoch milliseconds, and the durations are in milliseconds. Fields that were never
     * filled in stay 0.
     */
    public static class TimeRecord {
        public long threadConstructTime;

        public long threadStartTime;

        public long runnableSpendTime;

        public long threadEndTime;

        /**
         * Measured from the thread's start to the end of this task, not from the task's own start.
         * On a reused pool thread, it therefore also covers earlier tasks; for example, a start at
         * 1000 and an end at 1500 give 500 even if this task took 20.
         */
        public long threadCostTime;

        public String threadName;

        @Override
        public String toString() {
            // Uses the default locale's time format. When the task did not run on a MyThread,
            // threadStartTime is 0, so the start shown is the epoch.
            DateFormat df = DateFormat.getTimeInstance();
            return threadName + ": runnableSpendTime: " + runnableSpendTime + " threadCostTime: " + threadCostTime + " start time: " + df.format(new Date(threadStartTime)) + " end time: " + df.format(new Date(threadEndTime));
        }
    }

    public abstract static class MyCallable implements Callable<TimeRecord> {
        public abstract void execute();

        @Override
        public TimeRecord call() {
            // Measures only execute() for runnableSpendTime and returns a new TimeRecord; an
            // exception from execute() propagates and no record is made.
            long startTime = System.currentTimeMillis();
            execute();
            long endTime = System.currentTimeMillis();
            Thread thread = Thread.currentThread();
            TimeRecord timeRecord = new TimeRecord();
            timeRecord.runnableSpendTime = endTime - startTime;
            timeRecord.threadName = thread.getName();
            timeRecord.threadEndTime = endTime;
            // Only a MyThread carries construct and start times. On other threads, those fields
            // and threadCostTime stay 0.
            if (thread instanceof MyThread) {
                timeRecord.threadConstructTime = ((MyThread) thread).constructTime;
                timeRecord.threadStartTime = ((MyThread) thread).startTime;
                timeRecord.threadCostTime = endTime - ((MyThread) thread).startTime;
            }
            return timeRecord;
        }
    }

    public abstract static class TraversalCallback implements Callable<TraversalModel> {
        public abstract TraversalModel execute();

        @Override
        public TraversalModel call() {
            long startTime = System.currentTimeMillis();
            // execute must return a non-null model, because its timing fields are written right
            // after.
            TraversalModel traversalModel = execute();
            long endTime = System.currentTimeMillis();
            Thread thread = Thread.currentThread();
            traversalModel.runnableSpendTime = endTime - startTime;
            traversalModel.threadName = thread.getName();
            traversalModel.threadEndTime = endTime;
            if (thread instanceof MyThread) {
                traversalModel.threadConstructTime = ((MyThread) thread).constructTime;
                traversalModel.threadStartTime = ((MyThread) thread).startTime;
                traversalModel.threadCostTime = endTime - ((MyThread) thread).startTime;
            }
            return traversalModel;
        }
    }

    /**
     * The time fields inherited from TimeRecord are filled in by TraversalCallback.call after
     * execute returns.
     */
    public static class TraversalModel extends TimeRecord {

        public int fileCount;

        public int jarCount;

        public int searchTimes;

        public int classTimes;

        public int transformInputCount;

        public List<String> jarInputsClassNames;

        public List<String> directoryInputsClassNames;

        /**
         * The no-argument form starts with empty, mutable lists. The constructors that take lists
         * store the given lists as they are.
         */
        public TraversalModel() {
            jarInputsClassNames = new ArrayList<String>();
            directoryInputsClassNames = new ArrayList<String>();
        }

        public TraversalModel(int fileCount, int jarCount, int searchTimes, int classTimes, int transformInputCount, List<String> jarInputsClassNames, List<String> directoryInputsClassNames) {
            this.fileCount = fileCount;
            this.jarCount = jarCount;
            this.searchTimes = searchTimes;
            this.classTimes = classTimes;
            this.transformInputCount = transformInputCount;
            this.jarInputsClassNames = jarInputsClassNames;
            this.directoryInputsClassNames = directoryInputsClassNames;
        }

        /**
         * This form leaves fileCount and transformInputCount at 0 and directoryInputsClassNames at
         * null.
         */
        public TraversalModel(int jarCount, int searchTimes, int classTimes, List<String> jarInputsClassNames) {
            this.jarCount = jarCount;
            this.searchTimes = searchTimes;
            this.classTimes = classTimes;
            this.jarInputsClassNames = jarInputsClassNames;
        }
    }
    //插装结果
    public static class InsertResult extends TimeRecord {

        /**
         * Holds boxed Byte arrays keyed by a string name.
         */
        public HashMap<String, Byte[]> byteMap;

        public Map<String, ClassIndexMappingModel> modelMap;

        //插代码耗时
        public long insertCodeTime;

        //字节码转换耗时
        public long normalTime;
        //写入数据耗时
        public long writeTime;

        public long mapBoxTime;
        //插入开始时间
        public long insertStartTime;
        //判断是否插码耗时
        public long checkTime;

        public long byteSize;

        /**
         * Package-private, so only code in this package builds results. The arguments take
         * mapBoxTime before writeTime, which differs from the order in which the fields are
         * declared.
         */
        InsertResult(HashMap<String, Byte[]> byteMap, Map<String, ClassIndexMappingModel> modelMap, long insertCodeTime, long normalTime, long mapBoxTime, long writeTime, long insertStartTime, long checkTime, long byteSize) {
            this.byteMap = byteMap;
            this.modelMap = modelMap;
            this.insertCodeTime = insertCodeTime;
            this.normalTime = normalTime;
            this.mapBoxTime = mapBoxTime;
            this.writeTime = writeTime;
            this.insertStartTime = insertStartTime;
            this.checkTime = checkTime;
            this.byteSize = byteSize;
        }
    }


    public abstract static class InsertCallable implements Callable<InsertResult> {
        public abstract InsertResult execute();

        @Override
        public InsertResult call() {
            long startTime = System.currentTimeMillis();
            // Like TraversalCallback, this requires a non-null result from execute, whose timing
            // fields are then filled in the same way.
            InsertResult insertResult = execute();
            long endTime = System.currentTimeMillis();
            Thread thread = Thread.currentThread();
            insertResult.runnableSpendTime = endTime - startTime;
            insertResult.threadName = thread.getName();
            insertResult.threadEndTime = endTime;
            if (thread instanceof MyThread) {
                insertResult.threadConstructTime = ((MyThread) thread).constructTime;
                insertResult.threadStartTime = ((MyThread) thread).startTime;
                insertResult.threadCostTime = endTime - ((MyThread) thread).startTime;
            }
            return insertResult;
        }
    }

}
