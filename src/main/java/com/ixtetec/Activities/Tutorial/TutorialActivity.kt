/*
 * Runs a paged tutorial in which ten sample sections feed both a ViewPager (mainContainer) and a
 * horizontal RecyclerView of indicator dots, and currentPosition tracks the page on screen. A
 * swipe, the two buttons and a tap on a dot all end in onPageSelected, which moves the selected
 * dot and relabels the buttons; the buttons also relabel themselves directly. The left button
 * exits on the first page and the right button exits on the last.
 */
package com.ixtetec.Activities.Tutorial

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.ixtetec.Adapters.TutorialSectionsAdapter
import com.ixtetec.Clases.TutorialSections
import com.caldatra.Adapters.PicturesItemsAdapter
import com.caldatra.Interfaces.OnGeneralItemClick
import com.caldatra.R
import kotlinx.android.synthetic.main.activity_tutorial.*

class TutorialActivity : AppCompatActivity(),OnGeneralItemClick {

    private val tutorialSectionsAdapter = TutorialSectionsAdapter()

    // Index of the page on screen, from 0 to sections.size-1; the buttons change it before moving
    // the pager, and onPageSelected then overwrites it with the pager's own index.
    var currentPosition = 0

    private var sections : MutableList<TutorialSections> = mutableListOf()

    private val indicatorsAdapter = PicturesItemsAdapter()

    private var imagesItem: MutableList<String> = mutableListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tutorial)

        sections.add(TutorialSections("", "Section 1", "Prueba seccion 1 "))
        sections.add(TutorialSections("", "Section 2", "Prueba seccion 2 "))
        sections.add(TutorialSections("", "Section 3", "Prueba seccion 3 "))
        sections.add(TutorialSections("", "Section 4", "Prueba seccion 4 "))
        sections.add(TutorialSections("", "Section 5", "Prueba seccion 5 "))
        sections.add(TutorialSections("", "Section 6", "Prueba seccion 6 "))
        sections.add(TutorialSections("", "Section 7", "Prueba seccion 7 "))
        sections.add(TutorialSections("", "Section 8", "Prueba seccion 8 "))
        sections.add(TutorialSections("", "Section 9", "Prueba seccion 9 "))
        sections.add(TutorialSections("", "Section 10", "Prueba seccion 10 "))

        // One indicator entry is added per section in the same order, so dot i always stands for
        // page i.
        for(section in sections){
            imagesItem.add(section.sectionImage)
        }

        // Hands the indicator adapter the image list and this activity as its listener, which
        // sends dot taps to onGeneralItemClick.
        indicatorsAdapter.PicturesItemsAdapter(imagesItem = imagesItem, listener = this, newDesign = false)

        rvItemIndicator?.setHasFixedSize(true)
        rvItemIndicator?.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        rvItemIndicator?.adapter = indicatorsAdapter

        tutorialSectionsAdapter.TutorialSectionsAdapter(this, sections)

        mainContainer?.adapter = tutorialSectionsAdapter

        mainContainer?.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                indicatorsAdapter.changeSelected(position = position)
                currentPosition = position

                // The left button reads "Salir" only on page 0; on every later page it steps back.
                if(currentPosition > 0){
                    btnSkip.text = "Anterior"
                }else{
                    btnSkip.text = "Salir"
                }
                // With ten sections the last index is 9, so the right button reads "Entendido"
                // only on page 9.
                if(currentPosition == sections.size-1){
                    btnNext.text = "Entendido"
                }else{
                    btnNext.text = "Siguiente"
                }
            }
        })

        btnNext.setOnClickListener {
              // On the last page the right button closes the activity instead of advancing.
              if(currentPosition == sections.size-1){
                  finish()
              }else{
                  currentPosition += 1
                  // Setting currentItem fires onPageSelected, which moves the dot and repeats the
                  // label updates made just below.
                  mainContainer?.currentItem = currentPosition
                  if(currentPosition > 0){
                      btnSkip.text = "Anterior"
                  }
                  if(currentPosition == sections.size-1){
                      btnNext.text = "Entendido"
                  }else{
                      btnNext.text = "Siguiente"
                  }
              }
        }

        btnSkip.setOnClickListener {
            // Going back from page 1 lands on page 0, where the left button turns back into
            // "Salir"; pressing it there finishes the activity.
            if(currentPosition > 0){
                currentPosition -= 1
                mainContainer?.currentItem = currentPosition
                if(currentPosition == 0){
                    btnSkip.text = "Salir"
                }
            }else{
                finish()
            }
        }
    }

    // A tapped indicator shows its page; onPageSelected then updates the index, labels and dots.
    override fun onGeneralItemClick(position: Int, option: Int) {
        mainContainer?.currentItem = position
    }


}
