/*
 * Lists product reviews with the reviewer's name, a star rating, an optional title and message,
 * and an optional horizontal strip of review photos. The owner passes the reviews through
 * ReviewsAdapter, and each bind fills one holder from one review. Every holder owns a nested
 * PhotosReviewAdapter, which it reloads with the photos of the review it is showing.
 */
package com.ixtetec.Adapters.ReDesign

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RatingBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.caldatra.Network.ProductsComments
import com.caldatra.R

class ReviewsAdapter : RecyclerView.Adapter<ReviewsAdapter.ViewHolder>() {

    // Atributes
    var reviewsList: List<ProductsComments> = ArrayList()
    /**
     * Set in onCreateViewHolder and passed to bind for building the layout manager of the photo
     * strip.
     */
    lateinit var context: Context


    // Methods
    fun ReviewsAdapter(reviewsList: List<ProductsComments>) {
        this.reviewsList = reviewsList
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        var holder: ViewHolder? = null
        val layoutInflater = LayoutInflater.from(parent.context)
        this.context = parent.context
        val view = layoutInflater.inflate(R.layout.item_review, parent, false)
        holder = ViewHolder(view)
        return holder
    }

    override fun getItemCount(): Int {
        if (reviewsList.isNullOrEmpty()) {
            return 0
        }
        return reviewsList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val itemCheckout = reviewsList.get(position)
        holder.bind(itemCheckout, context)
    }

    // View Class
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val tvCustomerName: TextView = view.findViewById(R.id.tvCustomerName)
        val ratingProduct: RatingBar = view.findViewById(R.id.ratingProduct)
        val tvReviewTittle: TextView = view.findViewById(R.id.tvReviewTittle)
        val tvReviewDescription: TextView = view.findViewById(R.id.tvReviewDescription)
        val tvTime: TextView = view.findViewById(R.id.tvTime)
        val rvPhotosReview: RecyclerView = view.findViewById(R.id.rvPhotosReview)

        /**
         * One nested adapter per holder, reused across recycled binds instead of being created per
         * review.
         */
        private val photosAdapter = PhotosReviewAdapter()

        fun bind(item: ProductsComments, context: Context) {

            tvCustomerName.setText(item.user)
            ratingProduct.setRating(item.rating)
            tvReviewTittle.setText(item.title)
            tvReviewDescription.setText(item.message)
            // The time field is always cleared and hidden, whatever the review holds.
            tvTime.setText("")
            tvTime.setVisibility(View.GONE)

            // Both branches set visibility because a recycled holder may still show the previous
            // review's state. A null or empty title, and likewise a message, hides its view.
            if (item.title.isNullOrEmpty()) {
                tvReviewTittle.setVisibility(View.GONE)
            } else {
                tvReviewTittle.setVisibility(View.VISIBLE)
            }

            if (item.message.isNullOrEmpty()) {
                tvReviewDescription.setVisibility(View.GONE)
            } else {
                tvReviewDescription.setVisibility(View.VISIBLE)
            }

            // A review without photos only hides the strip and leaves photosAdapter as it was.
            // Otherwise the strip receives the new photos, a fresh horizontal layout manager and
            // the adapter, and is then shown.
            if (item.photos.isNullOrEmpty()) {
                rvPhotosReview.setVisibility(View.GONE)
            } else {
                photosAdapter.PhotosReviewAdapter(item.photos)
                rvPhotosReview.setHasFixedSize(true)
                val linearLayoutManager = LinearLayoutManager(
                    context,
                    LinearLayoutManager.HORIZONTAL,
                    false
                )
                rvPhotosReview.setLayoutManager(linearLayoutManager)
                rvPhotosReview.setAdapter(photosAdapter)
                rvPhotosReview.setVisibility(View.VISIBLE)
            }
        }
    }
}
