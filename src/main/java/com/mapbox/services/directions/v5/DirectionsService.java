/*
 * Declares a Retrofit interface for one Directions v5 GET endpoint, offered in two forms. One
 * returns a Call that the caller executes or enqueues. The other returns an RxJava Observable that
 * runs the request when subscribed. Both take the same path and query parameters.
 */
package com.mapbox.services.directions.v5;

import com.mapbox.services.directions.v5.models.DirectionsResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

public interface DirectionsService {

    /**
     * The user, profile and coordinates strings fill the path segments in that order; Retrofit
     * leaves out any query parameter passed as null, so unset options such as bearings or radiuses
     * are not sent.
     */
    @GET("directions/v5/{user}/{profile}/{coordinates}")
    Call<DirectionsResponse> getCall(@Path("user") String user, @Path("profile") String profile, @Path("coordinates") String coordinates,
                                     @Query("access_token") String accessToken, @Query("alternative") Boolean alternative,
                                     @Query("bearings") String bearings, @Query("geometries") String geometries,
                                     @Query("overview") String overview, @Query("radiuses") String radiuses,
                                     @Query("steps") Boolean steps, @Query("uturns") Boolean uturns);

    @GET("directions/v5/{user}/{profile}/{coordinates}")
    Observable<DirectionsResponse> getObservable(@Path("user") String user, @Path("profile") String profile,
                                                 @Path("coordinates") String coordinates, @Query("access_token") String accessToken,
                                                 @Query("alternative") Boolean alternative, @Query("bearings") String bearings,
                                                 @Query("geometries") String geometries, @Query("overview") String overview,
                                                 @Query("radiuses") String radiuses, @Query("steps") Boolean steps,
                                                 @Query("uturns") Boolean uturns);
}
