package com.calteto.arka
