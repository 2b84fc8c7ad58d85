/*
 * Pages a list lazily. A subclass fills data with one page starting at start through refresh(),
 * and get(index) moves start by whole pages until the index falls inside the loaded window. Each
 * loaded page passes through the registered Each handlers. While pages arrive contiguously from
 * position 0, each one is also appended to pool, so later reads of those indices skip reloading. A
 * short page fixes totalCount, which size() reports. Any add, remove or set first calls initAll,
 * which reads every element into a LinkedList and switches to in-memory list mode.
 */
package ins.framework.common;

import ins.framework.dao.support.Hibernates;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

/**
 * 该类是实现分页技术的基础类。
 *
 */
public class Page<T> extends AbstractList<T> implements Serializable {
	
	protected static final long serialVersionUID = 1L;
	
	/**
	 * 每页显示记录条数
	 */
	protected int pageSize = DEFAULT_PAGE_SIZE;
	public static final int DEFAULT_PAGE_SIZE = 5;
	private static final int DEFAULT_POOL_SIZE = 10000;
	/**
	 * 当前页第一条数据的位置
	 */
	protected long start;
	
	/**
	 * 数据集
	 */
	protected List<T> data;
	
	/**
	 * 数据池
	 */
	protected List<T> pool = new LinkedList<T>();
	
	/**
	 * 数据的最大记录数.
	 */
	protected long totalCount;
	
	/**
	 * 异常信息
	 */
	protected String message;
	/**
	 * 是否强制把所有数据取到当前页
	 */
	protected boolean isInitAll;

	/**
	 * Handlers that handleData runs on every page getData loads; they are added through each().
	 */
	protected List<Each> eachers          = new ArrayList<Each>();
	
	/**
	 * 定义当totalCount < 0 时返回给客服端的total值
	 */
	static final int BIG_SIZE = 1000000000;
	public Page() {
		this(0, 0, DEFAULT_PAGE_SIZE, new LinkedList());
	}

	/**
	 * The fields are set before init(), so an overriding init can replace pageSize, start or
	 * totalCount before getData loads the first page. The subclass's init and refresh run while
	 * this constructor is still executing.
	 */
	public Page(long start, long totalSize, int pageSize, List data) {
		this.pageSize = pageSize;
		this.start = start;
		this.totalCount = totalSize;
		this.data = data;
		init();
		getData();
	}

	/**
	 * 取数据的最大记录数.
	 */
	public long getTotalCount()  {
		// Once everything is loaded, data's own size is the total.
		if(isInitAll){
			return data.size();
		}
		// A negative totalCount stands for an unknown total and is reported as BIG_SIZE, so
		// callers still see further pages.
		if(totalCount < 0)
			return BIG_SIZE;
		return totalCount;
	}

	/**
	 * 取总页数.
	 */
	public long getTotalPageCount()  {
		// Uses the raw totalCount, not getTotalCount: 11 rows at 5 per page give 11/5 + 1 = 3
		// pages.
		if (totalCount % pageSize == 0)
			return totalCount / pageSize;
		else
			return totalCount / pageSize + 1;
	}

	/**
	 * 取每页数据容量.
	 */
	public int getPageSize()  {
		return pageSize;
	}

	public List getResult()  {
		return data;
	}

	/**
	 * 取当前页号.
	 */
	public long getCurrentPageNo()  {
		// start 10 with pageSize 5 gives page 3.
		return start / pageSize + 1;
	}

	/**
	 * 该页是否有下一页.
	 */
	public boolean hasNextPage()  {

		return this.getCurrentPageNo() < this.getTotalPageCount();
	}

	/**
	 * 该页是否有上一页.
	 */
	public boolean hasPreviousPage()  {

		return this.getCurrentPageNo() > 1;
	}

	/**
	 * 获取任一页第一条数据的位置
	 * @param pageNo  从1开始的页号
	 * @return 该页第一条数据
	 */
	protected static int getStartOfPage(int pageNo) {
		return getStartOfPage(pageNo, DEFAULT_PAGE_SIZE);
	}

	/**
	 * 获取任一页第一条数据的位置
	 * 
	 * @param pageNo 从1开始的页号
	 * @param pageSize 每页记录条数
	 * @return 该页第一条数据
	 */
	public static int getStartOfPage(int pageNo, int pageSize) {
		return (pageNo - 1) * pageSize;
	}

	/**
	 *查询起始结果,与数据库无关的游标
	 */
	public long getStart()  {
		return start;
	}

	public String getMessage()  {
		return message;
	}

	public void setMessage(String message)  {
		this.message = message;
	}

	public T get(int index)  {
		if (index < 0) {
			throw new IndexOutOfBoundsException();
		}
		if(isInitAll){
			return data.get(index);
		}
		// A pool hit returns without touching start or data.
		if(index <pool.size()){
			return pool.get(index);
		}
		if(start < 0){
			start = 0;
		}
		int end = (int)start + pageSize;
		// With pageSize 5, start 0 and get(12), index 12 lies past end 5, so start becomes 5 and
		// getData loads that page. The recursive call moves start again to 10 and returns
		// data.get(2). An index inside the window but beyond a short page throws instead of
		// paging.
		if (index >= start && index < end) {
			if (data.isEmpty() || (index - start >= data.size()))
				throw new IndexOutOfBoundsException();
			return data.get(index - (int)start);
		} else if (index < start) {
			start -= pageSize;
		} else  {
			start += pageSize;
		}
		getData();
		return get(index);
	}
	
	private void getData() {
		// The window is served as a view of the pool only when the pool reaches past its end.
		if(start + pageSize < pool.size()){
			data = pool.subList((int)start, (int)start+pageSize);
		}else{
			refresh();
			handleData();
			if(data.size() < pageSize){
				// A short page marks the end of the data: start 10, pageSize 5 and 3 rows give
				// totalCount 13.
				totalCount = start + data.size();
			}
			// Appending only when the pool ends exactly at start keeps the pool a gap-free prefix,
			// and growth stops near DEFAULT_POOL_SIZE rows.
			if(pool.size() == (int)start && start+pageSize < DEFAULT_POOL_SIZE){
				//组装数据池，方便前矩数据的继续获取
				for(T t : data){
					pool.add(t);
				}
			}
		}
	}
	
	/**
	 * 数据统一处理
	 */
	private void handleData(){
		if (data != null) {
			// Handlers receive the absolute position, which is start plus the offset within the
			// page.
			long index = start;
			for (T obj : data) {
				//执行扩展对象，对list对象中的每个元素做处理。
				for (Each eacher : eachers) {
					eacher.handle(obj, (int)index);
				}
				index ++;
			}
		}
	}

	protected void refresh()  {}
	protected void init()  {}

	/**
	 * 可能是总记录数
	 */
	public int size()  {
		// BIG_SIZE fits in an int, so an unknown total still gives a positive size.
		return (int) getTotalCount();
	}

	/**
	 * 在指定位置增加一个对象.
	 * 所有数据被强制取出
	 */
	public void add(int i, T object)  {
		if(!isInitAll){
			initAll();
		}
		data.add(i,object);
	}
	
	/**
	 * 将所有数据取出来页
	 */
	protected void initAll()  {
		synchronized(this){
			List<T> allData = new LinkedList();
			if(isInitAll){
				return ;
			}
			// The for-each uses AbstractList's iterator, which calls get until size() is reached.
			// Because isInitAll is still false, each get pages through the source, and a short
			// page that lowers totalCount can end the loop early.
			for(T t : this){
				allData.add(t);
			}
			// The flag is set only after the copy, so the reads above still go through paging.
			isInitAll = true;
			data = allData;
		}
	}

	/**
	 * 移除指定位置的对象
	 * 所有数据被强制取出
	 */
	public T remove(int i)  {
		if(!isInitAll){
			initAll();
		}
		return data.remove(i);
	}

	/**
	 * 替换指定位置的对象
	 * 所有数据被强制取出
	 */
	public T set(int i, T object)  {
		if(!isInitAll){
			initAll();
		}
		return data.set(i, object);
	}
	
	/**
	 * 将从总数据条数进行分页的列表转换为以页号进行分页的Page对象.
	 * 转换对象的复制使用了Hibernates.copy方法.
	 * @param src 存放有以记录数分页的List.
	 * @param destClass 目标元素类型
	 * @param currentPage 转换后的当前页码.
	 * @param pageSize  目标Page对象的页大小.
	 * @return 转换后的Page对象.
	 */
	public static <T> Page<T> convertCopy(final List src, final Class<? extends T> destClass, final int currentPage, int pageSize) {
		return convertCopy(src, destClass, new Convertor(){
			public void convert(Object source, Object target) {
				Hibernates.copy(target, source);
			}
		}, currentPage, pageSize);
	}
	

	/**
	 * 将从总数据条数进行分页的列表转换为以页号进行分页的Page对象.
	 * 同时指定转换类型
	 * @param src
	 * @param destClass
	 * @param convertor
	 * @param currentPage
	 * @param realPageSize
	 * @return
	 */
	public static <T> Page<T> convertCopy(final List src, final Class<? extends T> destClass, final Convertor convertor,
			final int currentPage, final int realPageSize) {
		return new Page<T>() {
			protected void refresh() {
				if (this.data == null)
					this.data = new ArrayList<T>();
				this.data.clear();
				int c = this.pageSize;
				// Copies at most pageSize rows from src starting at start, converting each row
				// into a fresh destClass instance made with its no-arg constructor.
				for (int i = (int) start; i < src.size(); i++)
					try {
						T obj = destClass.newInstance();
						convertor.convert(src.get(i), obj);
						this.data.add(obj);
						if (--c == 0 || i >= src.size())
							break;
					} catch (InstantiationException e) {
						throw new RuntimeException(e);
					} catch (IllegalAccessException e) {
						throw new RuntimeException(e);
					}
				// A page with fewer rows than pageSize means src has ended, so the total is reset
				// to src's size.
				if (c > 0)
					this.totalCount = src.size();
			}

			protected void init() {

				if (realPageSize < 1)
					throw new IllegalArgumentException("realPageSize should be greater than zero.");
				this.pageSize = realPageSize;

				// currentPage 3 with realPageSize 5 gives start 10.
				this.start = getStartOfPage(currentPage, this.pageSize);
				this.totalCount = src.size();
			}
		};
	}

	public static <T> Page<T> convertCopy(final List src, final Class<? extends T> class2Convert, final Convertor convertor) {
		return convertCopy(src, class2Convert, convertor, 1, DEFAULT_PAGE_SIZE);
	}

	public static <T> Page<T> convertCopy(final List src, final Class<? extends T> class2Convert) {
		return convertCopy(src, class2Convert, 1, DEFAULT_PAGE_SIZE);
	}
	
	/**
	 * 可以对page中的每个条目进行处理.
	 */
	public interface Each<T>{
		void handle(T elem, int index);
	}

	/**  
	 * 将源对象转换到目标对象
	 */
	public interface Convertor {
		void convert(Object source, Object target);
	}

	/**
	 *  当list为Page类型时，在取数据时对每个元素进行处理，并将扩展信息注入到list中；否则直接对list的每个元素进行处理
	 *  注意：此处不具备线程安全性
	 */
	public static <T> void each(final Collection<T> list, Each<T> eacher) {
		if(list == null || eacher == null)return ;
		// Registering the handler on a Page makes it apply to pages loaded later, while the loop
		// below handles the page already in data, using absolute positions.
		if(list instanceof Page){
			Page page = (Page)list;
			page.eachers.add(eacher);
			if (page.data != null) {
				long index = page.start;
				for (T obj : (List<T>)page.data) {
					eacher.handle(obj,(int)index);
					index ++;
				}
			}
		}else{
			// Plain collections are numbered from 0 in iteration order.
			int index = 0;
			for(T obj : list){
				eacher.handle(obj, index);
				index ++;
			}
		}
	}

	/**
	 * 如果list是Page类型，需要立刻将所有数据都取来
	 */
	public static <T> void fetchAll(final Collection<T> list) {
		if(list == null)
			return;
		// Loads every row now, so later reads and changes use data only.
		if(list instanceof Page){
			((Page)list).initAll();
		}else{
			list.size();
		}
	}
}
