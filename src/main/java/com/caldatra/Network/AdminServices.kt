/*
 * Declares the app's HTTP API as a Retrofit interface. Each method maps one endpoint whose path
 * starts with the top-level constant service, and returns a Deferred of the response body
 * converted into a model class. That constant is a full URL with a scheme, so Retrofit treats each
 * path as absolute and does not use the base URL of the Retrofit instance built from this
 * interface. Because the methods return Deferred rather than Call, that instance needs a call
 * adapter that produces Deferred. Most reads are shaped by a filter query string or a path key,
 * and most writes by a request object that the registered converter serializes as the body. No
 * state is held here, and several URLs are bound to more than one method, so the model class a
 * response is parsed into depends on which method is called.
 */
package com.caldatra.Network

import kotlinx.coroutines.Deferred
import org.json.JSONArray
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface AdminServices {

    /**
     * findOne answers with a single object, not a list. Retrofit percent-encodes the filter text
     * itself, so callers pass it raw; text that is already encoded would be encoded a second time.
     */
    @GET("$service/products/findOne")
    fun getItemDetail(
        @Query("filter") filter: String
    ): Deferred<CategoryItemResponse>

    /**
     * Retrofit fills {code} by the annotation name, not the Kotlin parameter name, so the value
     * passed as folio becomes the code segment. The value is percent-encoded, so a slash stays
     * inside that one segment.
     */
    @GET("$service/products/{code}/reviews")
    fun getProductReviews(
        @Path("code") folio: String
    ): Deferred<ReviewsProductResponse>

    /**
     * This and the other users/ reads take no argument, so nothing in the signature says which
     * user is meant.
     */
    @GET("$service/users/catalogs")
    fun getCatalogues(): Deferred<List<CatalogueResponse>>

    @GET("$service/users/seen/products")
    fun getRecentlyViewProducts(): Deferred<ArrayList<CategoryItemResponse>>

    @GET("$service/users/recomendation/products")
    fun getRecommendedProducts(): Deferred<ArrayList<CategoryItemResponse>>

    @GET("$service/menu/tree")
    fun getMenu(): Deferred<ArrayList<MenuResponse>>

    /**
     * The blocks URL is also bound by getDashboardBlocks and getSupport, and each parses the same
     * response into a different class. The filter sent must therefore select blocks shaped like
     * the class of the method called.
     */
    @GET("$service/blocks")
    fun getHomeBlocks(@Query("filter") filter: String): Deferred<ArrayList<HomeBlocksResponse>>

    @GET("$service/landings/blocks")
    fun getBlocksLanding(@Query("filter") filter: String): Deferred<LandingPageResponse>

    @GET("$service/blocks")
    fun getDashboardBlocks(@Query("filter") filter: String): Deferred<ArrayList<DashboardBlocksResponse>>

    /**
     * Also requested by getBasicProducts and getFiltersHomeProducts; the three differ only in the
     * element class the JSON array is parsed into.
     */
    @GET("$service/products")
    fun getBasicProductsHome(@Query("filter") filter: String): Deferred<ArrayList<BasicProductsResponse>>

    @GET("$service/products")
    fun getBasicProducts(@Query("filter") filter: String): Deferred<ArrayList<CategoryItemResponse>>

    @GET("$service/products/filter")
    fun searshWithFilters(@Query("filter") filter: String): Deferred<List<CategoryItemResponse>>

    /**
     * The query value is not a String, so Retrofit turns it into text by string conversion. Unless
     * a registered converter supplies its own, this is toString(), which for a JSONArray is its
     * JSON text, such as [1,2].
     */
    @GET("$service/categories/menu")
    fun getCategoryWithBreadCums(@Query("filter") filter: JSONArray): Deferred<List<CategoryMenuButtonResponse>>

    @GET("$service/catalogs/{uuid}/catalog-categories-brands")
    fun getCategoriesAndBrands(@Path("uuid") uuid: String): Deferred<CategoriesAndBrandsResponse>

    /**
     * The parameterless overload below goes to menu/buttons instead, so leaving out the id
     * silently changes the endpoint called.
     */
    @GET("$service/categories/{id}/menu")
    fun getCategoryMenuButtons(@Path("id") id: String): Deferred<List<CategoryMenuButtonResponse>>

    @GET("$service/menu/buttons")
    fun getCategoryMenuButtons(): Deferred<List<CategoryMenuButtonResponse>>

    @POST("$service/products/filters")
    fun getFilters(@Body data: GetFiltersRequest): Deferred<GetFiltersResponse>

    @POST("$service/products/search/products-and-filters")
    fun getFiltersSearch(@Body data: GetFiltersRequestSearch): Deferred<CustomSearchProductResponse>

    @GET("$service/blocks")
    fun getSupport(@Query("filter") filter: String): Deferred<List<SupportResponse>>

    /**
     * The URL key is filter even though the parameter is named findOne, because only the
     * annotation value reaches the URL.
     */
    @GET("$service/instances/findOne")
    fun getInitConfig(@Query("filter") findOne: String): Deferred<ConfigResponse>

    @GET("$service/sections/menu")
    fun getHomeSections(): Deferred<ArrayList<HomeSectionesResponse>>

    @POST("$service/categories/transform")
    fun getCategoryId(@Body data: DataTransformRequest): Deferred<CategorieTransformResponse>

    /**
     * Unlike the other product reads, this sends its text under the key query instead of a filter
     * object.
     */
    @GET("$service/products/search")
    fun searchProducts(@Query("query") query: String): Deferred<List<CategoryItemResponse>>

    @GET("$service/products")
    fun getFiltersHomeProducts(@Query("filter") filter: String): Deferred<ArrayList<CategoryItemResponse>>

    @POST("$service/users/create")
    fun createAccount(@Body data: DataNewAccount): Deferred<NewAccountResponse>

    @GET("$service/users/cards")
    fun getCardsUser(): Deferred<List<CardResponse>>

    @GET("$service/users/cards/openpay")
    fun getCardsUserOpenPay(): Deferred<List<CardResponse>>

    @GET("$service/payment-methods")
    fun getPaymentMethods(@Query("filter") filter: String): Deferred<ArrayList<PaymentMethodsResponse>>

    /**
     * Both createOrders overloads post to orders/create. The static type of the argument picks the
     * overload, and with it which request class is serialized.
     */
    @POST("$service/orders/create")
    fun createOrders(@Body data: DataNewOrderFast): Deferred<CreateOrderResponse>

    @POST("$service/orders/create")
    fun createOrders(@Body data: DataNewOrder): Deferred<CreateOrderResponse>

    @POST("$service/users/products/query")
    fun getHomeFilterProducts(@Body data: DataQueryFiltro): Deferred<ArrayList<CategoryItemResponse>>

    @POST("$service/cards/add")
    fun createCardUser(@Body data: DataNewCard): Deferred<NewCardResponse>

    @POST("$service/cards/openpay/add")
    fun createCardOpenPay(@Body data: DataNewCardOpenPay): Deferred<NewCardResponse>

    /**
     * id is an Int, so 42 becomes the path segment 42. Removal is requested as a PATCH carrying a
     * DeleteCardParams body, not as an HTTP DELETE.
     */
    @PATCH("$service/cards/{id}")
    fun deleteCard(@Path("id") id: Int, @Body data: DeleteCardParams): Deferred<DeleteCardResponse>

    /**
     * Same URL as getCheckoutCart; the two differ only in the body class they send.
     */
    @POST("$service/orders/checkout")
    fun getCheckout(@Body data: DataCheckout): Deferred<CheckoutResponse>

    @POST("$service/orders/checkout")
    fun getCheckoutCart(@Body data: DataCheckoutCart): Deferred<CheckoutResponse>

    @GET("$service/locations")
    fun getLocations(@Query("filter") filter: String): Deferred<List<LocationResponse>>

    @GET("$service/users/orders")
    fun getUserOrders(): Deferred<List<UserOrderResponse>>

    @GET("$service/users/orders/{folio}")
    fun getOrderDetail(@Path("folio") folio: String): Deferred<UserOrderDetailResponse>

    @GET("$service/orders/{folio}/entity")
    fun getEntityOrder(@Path("folio") folio: String): Deferred<EntityResponse>

    @GET("$service/orders/{folio}/calzzamovil")
    fun getTrackingDetail(@Path("folio") folio: String): Deferred<OrderTrackingResponse>

    @GET("$service/orders/{folio}/detail-information")
    fun getOrderTrackingDetail(@Path("folio") folio: String): Deferred<OrderTrackingDetailResponse>

    @GET("$service/users/auth")
    fun getUserInfo(): Deferred<LoginResponse>

    @GET("$service/users/bluepoints")
    fun getBluepointsInfo(): Deferred<BluePointsAuth>

    @GET("$service/users/check-cellphone ")
    fun checkCellphone(): Deferred<ValidateResponse>

    @POST("$service/products/locations")
    fun getProductsLocations(@Body data: DataLocationsProducts): Deferred<ArrayList<ProductsLocationResponse>>

    @GET("$service/products/{sku}/sizes")
    fun getProductSizes(@Path("sku") sku: String): Deferred<SizesResponse>

    @POST("$service/orders/checkout/detail")
    fun getCheckoutDetail(): Deferred<CheckoutDetailResponse>

    @POST("$service/products/review")
    fun setProductReviews(@Body data: DataCreateReview): Deferred<CreateCatalogueResponse>

    /**
     * addCatalog posts to the same catalogs/create URL with a different body and response class;
     * updateCatalog reuses that body type with PUT.
     */
    @POST("$service/catalogs/create")
    fun createCatalogue(@Body data: DataCreateCatalogue): Deferred<CreateCatalogueResponse>

    @POST("$service/catalogs/create")
    fun addCatalog(@Body data: DataAddCatalog): Deferred<AddCatalogResponse>

    @PUT("$service/catalogs/update")
    fun updateCatalog(@Body data: DataAddCatalog): Deferred<UpdateCatalogResponse>

    @PUT("$service/catalogs/products")
    fun updateCataloguesProducts(@Body data: DataUpdateCataloguesProducts): Deferred<UpdateCatalogueResponse>

    /**
     * The response type is String, so a registered converter must accept String, and the whole
     * body is converted in one piece.
     */
    @GET("$service/catalogs/{uuid}/download")
    fun downloadCatalogue(@Path("uuid") uuid: String): Deferred<String>

    @DELETE("$service/catalogs/{uuid}/delete")
    fun deleteCatalogue(@Path("uuid") uuid: String): Deferred<DeleteCatalogueResponse>

    /**
     * Each path value is encoded on its own, so uuid and code each fill exactly one segment.
     */
    @DELETE("$service/catalogs/{uuid}/{code}/delete")
    fun deleteCatalogueProduct(
        @Path("uuid") uuid: String,
        @Path("code") code: String
    ): Deferred<DeleteCatalogueResponse>

    @GET("$service/catalogs/{uuid}/entity")
    fun getCatalogueDetail(@Path("uuid") uuid: String): Deferred<CatalogDetailResponse>

    /**
     * The add, update and remove cart calls all send DataNewItemCart and get back
     * AddCartItemResponse.
     */
    @POST("$service/carts/add")
    fun addToShoppingCart(@Body data: DataNewItemCart): Deferred<AddCartItemResponse>

    @PATCH("$service/carts/update")
    fun updateShoppingCart(@Body data: DataNewItemCart): Deferred<AddCartItemResponse>

    @HTTP(method = "DELETE", path = "$service/carts/remove", hasBody = true)
    fun deleteShoppingCart(@Body data: DataNewItemCart): Deferred<AddCartItemResponse>

    /**
     * Same PATCH on carts/update as updateShoppingCart; only the body class differs.
     */
    @PATCH("$service/carts/update")
    fun setShippingMethodSelected(@Body data: SelectStoreRequest): Deferred<AddCartItemResponse>

    @GET("$service/users/cart")
    fun getShoppingCart(): Deferred<ShoppingCartResponse>

    @POST("$service/recently-seen/add-product")
    fun addRecentlyViewProduct(@Body data: AddRecentlyProductRequest): Deferred<NewsletterResponse>

    @GET("$service/recomendation/add-product")
    fun addRecommendationProduct(): Deferred<NewsletterResponse>

    @POST("$service/subscribers/newsletter")
    fun subscribeToNewsletter(@Body data: DataNewsletter): Deferred<NewsletterResponse>

    @GET("$service/users/addresses")
    fun getAddressUser(): Deferred<ArrayList<AddressResponse>>

    @POST("$service/addresses/create")
    fun createAddressUser(@Body data: DataNewAddress): Deferred<NewAddressResponse>

    /**
     * The overload below takes DataEditAddressLatLng and goes to addresses/location instead, so
     * the argument type decides which URL is called.
     */
    @PUT("$service/addresses/update")
    fun editAddressUser(@Body data: DataEditAddress): Deferred<FavoriteAddressResponse>

    @PUT("$service/addresses/location")
    fun editAddressUser(@Body data: DataEditAddressLatLng): Deferred<FavoriteAddressResponse>

    @HTTP(method = "DELETE", path = "$service/addresses/delete", hasBody = true)
    fun deleteAddress(@Body data: DataAddressDeleteRequest): Deferred<DeleteAddressResponse>

    @GET("$service/faq-types")
    fun getFaqTypes(@Query("filter") filter: String): Deferred<List<FaqTypeResponse>>

    @GET("$service/faqs")
    fun getFaqs(@Query("filter") filter: String): Deferred<List<FaqResponse>>

    @POST("$service/users/add-ticket")
    fun saveTicket(@Body data: DataSaveTicket): Deferred<SaveTicketResponse>

    @POST("$service/users/bill/create")
    fun createTaxDataInfo(@Body data: DataNewTaxInfo): Deferred<SaveTaxDataResponse>

    @GET("$service/users/bill")
    fun getTaxDataInfo(): Deferred<TaxDataResponse>

    @PATCH("$service/users/bill/update")
    fun uptadeTaxDataInfo(@Body data: DataNewTaxInfo): Deferred<SaveTaxDataResponse>

    @PATCH("$service/users/bill/delete")
    fun deleteTaxDataInfo(@Body data: TaxDataDeleteRequest): Deferred<DeleteAddressResponse>

    @GET("$service/coupons/{coupon}/validate")
    fun validateDiscountCode(@Path("coupon") coupon: String): Deferred<ValidateCuponResponse>

    /**
     * size is a Float, so its toString() forms the segment: 7.5f gives 7.5, and a whole size such
     * as 25f gives 25.0, not 25.
     */
    @GET("$service/zones/states/{sku}/{size}")
    fun getBranchStock(@Path("sku") sku: String, @Path("size") size: Float): Deferred<ArrayList<BranchStockResponse>>

    @GET("$service/products/{product_id}/stock")
    fun getStockItem(@Path("product_id") product_id: String): Deferred<ArrayList<StockResponse>>

    @GET("$service/stores")
    fun getStoresInfo(): Deferred<MutableList<StoreResponse>>

    /**
     * Answers with the same LoginResponse as login and getUserInfo.
     */
    @PUT("$service/users/update-info")
    fun updatePersonalInfo(@Body data: UpdateUserInfoRequest): Deferred<LoginResponse>

    @PATCH("$service/users/new-password")
    fun changePassword(@Body request: ChangePasswordRequest): Deferred<ChangePasswordResponse>

    @POST("$service/users/recovery-password")
    fun recoveryPassword(@Body request: RecoveryPasswordRequest): Deferred<RecoveryPasswordResponse>

    @POST("$service/users/generate-code")
    fun generateCode(@Body data: GenerateCodeRequest): Deferred<GenerateCodeResponse>

    @POST("$service/users/validate-code")
    fun validateCode(@Body data: ValidateCodeRequest): Deferred<GenerateCodeResponse>

    @POST("$service/users/signin")
    fun login(@Body request: LoginRequest): Deferred<LoginResponse>

    @POST("$service/users/check-email")
    fun checkEmail(@Body request: CheckEmailRequest): Deferred<CheckEmailResponse>

    @POST("$service/orders/verify-order")
    fun verifyOrder(@Body data: VerifyOrderRequest): Deferred<VerifyOrderResponse>

    @POST("$service/users/setFavoriteAddress")
    fun setFavoriteAddress(@Body data: FavoriteAddress): Deferred<FavoriteAddressResponse>

    @POST("$service/credivales/validate")
    fun validateCredivale(@Body data: ValidateCredivaleRequest): Deferred<ValidateCredivaleResponse>
}
