/*
 * Turns a request-model bean into a PaginationRequest and flattens result beans into maps, using
 * Spring BeanUtils property introspection. The pagination property names are read once from
 * IPaginationRequestModel's getters. BeanUtils.copyProperties copies matching properties onto the
 * request, while every other readable property of the model's runtime class goes into the
 * request's params map. Responses start with the request's draw and an empty data list.
 * applyFlatResponseList appends one map per entity to that list, so it must follow
 * createPaginationMapResponse.
 */
package cn.com.pellevio.ec.fw.common.page.util;

import cn.com.pellevio.ec.fw.common.page.PaginationMapResponse;
import cn.com.pellevio.ec.fw.common.page.PaginationRequest;
import cn.com.pellevio.ec.fw.common.page.PaginationResponse;
import cn.com.pellevio.ec.fw.common.page.model.IPaginationRequestModel;

import java.beans.PropertyDescriptor;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.BeanUtils;

/**
 * 分页 工具类
 */
public final class PaginationUtils {

    /**
     * 获取所有分页的属性
     */
    private static final String[] paginationPropertys;

    static {
      // Introspecting the interface rather than an implementation gives just its getter properties
      // (draw, start, length), which copyConditon later excludes from params.
      PropertyDescriptor[] pds = BeanUtils.getPropertyDescriptors(IPaginationRequestModel.class);
      paginationPropertys = new String[pds.length];
      for (int i = 0; i < pds.length; i++) {
        paginationPropertys[i] = pds[i].getName();
      }
    }
    
    private PaginationUtils() {}

    public static PaginationRequest createPaginationRequest(IPaginationRequestModel basePagerRequestModel){
      PaginationRequest paginationRequest = new PaginationRequest();
      // Copies same-named properties that the request can accept, which sets its pagination
      // fields; search fields are gathered separately into params.
      BeanUtils.copyProperties(basePagerRequestModel, paginationRequest);
      paginationRequest.setParams(copyConditon(basePagerRequestModel));
      return paginationRequest;
    }
    
    // Collects every readable property except the pagination ones and "class" as search parameters
    private static Map<String, Serializable> copyConditon(IPaginationRequestModel basePagerRequestModel) {
      // Uses the runtime subclass so that its extra search fields are found, not only the
      // interface's getters.
      PropertyDescriptor[] sourcePds = BeanUtils.getPropertyDescriptors(basePagerRequestModel.getClass());
      Map<String, Serializable> result = new HashMap<String, Serializable>();
      for (PropertyDescriptor sourcePd : sourcePds) {
        boolean isPaginationProperty = false;
        for(String paginationProperty : paginationPropertys) {
          if(paginationProperty.equals(sourcePd.getName())) {
            isPaginationProperty = true;
            break;
          }
        }
        if(isPaginationProperty == true)
          continue;
        // The "class" property comes from getClass() and holds no search data.
        if ("class".equals(sourcePd.getName()))
          continue;
        Method readMethod = sourcePd.getReadMethod();
        if (readMethod != null) {
          try {
            // A public getter declared on a non-public class cannot be invoked reflectively unless
            // it is made accessible.
            if (!Modifier.isPublic(readMethod.getDeclaringClass().getModifiers())) {
              readMethod.setAccessible(true);
            }
            Object value = readMethod.invoke(basePagerRequestModel);
            // Null values are stored as null; a non-Serializable value fails the cast, and the
            // catch rethrows that as a RuntimeException.
            result.put(sourcePd.getName(), (Serializable) value);
          } catch (Throwable ex) {
            throw new RuntimeException(ex.getMessage(),ex);
          }
        }
      }
      return result;
    }


    public static PaginationMapResponse createPaginationMapResponse(PaginationRequest paginationRequest){
    	PaginationMapResponse paginationResponse = new PaginationMapResponse();
      paginationResponse.setDraw(paginationRequest.getDraw());
      // Data starts as an empty, non-null list so that applyFlatResponseList can append to it.
      paginationResponse.setData(new ArrayList<HashMap<String,Object>>());
      return paginationResponse;
    }
    
    public static <T extends Serializable> PaginationResponse<T> createPaginationResponse(PaginationRequest paginationRequest, Class<T> voClass){
      PaginationResponse<T> paginationResponse = new PaginationResponse<T>();
      paginationResponse.setDraw(paginationRequest.getDraw());
      paginationResponse.setData(new ArrayList<T>());
      return paginationResponse;
    }
    
    public static <T extends Serializable> void applyFlatResponseList(PaginationMapResponse response, List<T> entityList) {
      fillMapList(response.getData(), entityList);
    }

    private static <T> void fillMapList(List<HashMap<String, Object>> entityMapList, List<T> entityList) {
      if(entityList != null && !entityList.isEmpty()){
        // Each element is read with the getters of the first element's class. A null or empty list
        // leaves the response data unchanged.
        PropertyDescriptor[] sourcePds = BeanUtils.getPropertyDescriptors(entityList.get(0).getClass());
        for(T t : entityList) {
          HashMap<String, Object> entityMap = new HashMap<String,Object>();
          for (PropertyDescriptor sourcePd : sourcePds) {
            if ("class".equals(sourcePd.getName()))
              continue;
            Method readMethod = sourcePd.getReadMethod();
            if (readMethod != null) {
              try {
                if (!Modifier.isPublic(readMethod.getDeclaringClass().getModifiers())) {
                  readMethod.setAccessible(true);
                }
                Object value = readMethod.invoke(t);
                // Values are stored as returned, with no Serializable cast, so any property type
                // is kept in the map.
                entityMap.put(sourcePd.getName(), value);
              } catch (Throwable ex) {
                throw new RuntimeException(ex.getMessage(),ex);
              }
            }
          }
          entityMapList.add(entityMap);
        }
      }
    }

}
